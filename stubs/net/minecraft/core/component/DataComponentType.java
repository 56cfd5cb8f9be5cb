// Stand-in for Minecraft's DataComponentType: a component kind with its persistence codec and transient flag.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;

public final class DataComponentType<T> {
    private final Codec<T> codec;
    private final boolean isTransient;

    public DataComponentType(Codec<T> codec, boolean isTransient) { this.codec = codec; this.isTransient = isTransient; }

    public Codec<T> codec() { return codec; }

    /** Transient components are not saved with the stack. */
    public boolean isTransient() { return isTransient; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
}
