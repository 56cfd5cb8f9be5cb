// Stand-in for Minecraft's Component: literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    /** Saved as its plain text. */
    Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);

    Style getStyle();

    /**
     * Gives the whole string, siblings included, only this component's style, where Minecraft
     * keeps each part's own style.
     */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }

    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(null, key, fallback, new Object[0]); }
}
