// Stand-in for Minecraft's TagValueOutput: writes values into a CompoundTag, codecs through registry-aware NbtOps.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) {
        this.reporter = reporter;
        this.ops = ops;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, lookup.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public void put(String key, Tag value) { tag.put(key, value); }
    public void putInt(String key, int value) { tag.putInt(key, value); }
    public void putDouble(String key, double value) { tag.putDouble(key, value); }
    public void putString(String key, String value) { tag.putString(key, value); }

    /** Encodes {@code value} with {@code codec}; a failure is reported, not written. */
    public <T> void store(String key, Codec<T> codec, T value) {
        var r = codec.encodeStart(ops, value);
        r.result().ifPresentOrElse(t -> tag.put(key, t),
                () -> reporter.report("could not save " + key + ": " + r.error().orElse("?")));
    }

    /** A nested output stored under {@code key}. */
    public TagValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        tag.put(key, c);
        // The child shares the parent's reporter, while the game gives it one scoped to the key,
        // so nested problems name their field.
        return new TagValueOutput(reporter, ops, c);
    }

    public CompoundTag buildResult() { return tag; }
}
