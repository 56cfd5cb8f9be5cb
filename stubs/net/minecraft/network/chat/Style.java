// Stand-in for Minecraft's Style: an optional colour and underline, compared by value.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jspecify.annotations.Nullable;

public record Style(@Nullable Integer color, boolean underlined) {
    public static final Style EMPTY = new Style(null, false);

    public Style withColor(int rgb) { return new Style(rgb, underlined); }

    public Style applyFormat(ChatFormatting f) {
        // Only colour and underline are kept; bold, italic and RESET are ignored, unlike
        // Minecraft.
        return f.isColor() ? new Style(f.getColor(), underlined) : new Style(color, underlined || f == ChatFormatting.UNDERLINE);
    }
}
