// Stand-in for Minecraft's Font: fixed-width metrics (6 px a character, 9 px a line), word wrapping; no glyphs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Every code point counts 6 px here, unlike Minecraft, whose glyphs each have their own width.
     */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest prefix of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_WIDTH));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Wraps text into lines no wider than maxWidth: at spaces when possible, inside a word when it alone is too wide. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String cand = line.isEmpty() ? word : line + " " + word;
                if (width(cand) <= maxWidth) {
                    line.setLength(0);
                    line.append(cand);
                    continue;
                }
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String part = plainSubstrByWidth(word, maxWidth);
                    lines.add(part);
                    word = word.substring(part.length());
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String l : lines) out.add(Component.literal(l).getVisualOrderText());
        return out;
    }
}
