// Stand-in for Minecraft's ChatFormatting: the text colours and formats Nortefen uses.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public enum ChatFormatting {
    BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), UNDERLINE('n', null);

    private final char code;
    private final @Nullable Integer color;

    ChatFormatting(char code, @Nullable Integer color) { this.code = code; this.color = color; }

    public boolean isColor() { return color != null; }

    public @Nullable Integer getColor() { return color; }

    @Override public String toString() { return "\u00a7" + code; }
}
