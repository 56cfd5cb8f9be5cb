package com.nortefen.item;

import com.nortefen.core.pin.OracleLeaf;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

/**
 * An item identity: {@link Holder Holder&lt;Item&gt;} plus a component patch with the transient
 * components removed.
 *
 * <p>The patch, never an expanded component map, is the comparison key, and it is built and read with
 * vanilla codecs rather than a hand-rolled stringify.
 *
 * <p>Components that {@link DataComponentType#isTransient()} reports as transient are stripped.
 *
 * <p>The storage form is {@link ItemStackTemplate} with a count of 1.
 */
public record ItemKey(Holder<Item> item, DataComponentPatch patch) {
    /**
     * A definition starting with this prefix is read as SNBT; any other definition is read as
     * JSON.
     */
    private static final String SNBT = "snbt:";

    public ItemKey {
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(patch, "patch");
        // Air cannot be the item of a key, whatever the path of construction, so decode and of()
        // reject it as well.
        if (item.value() == Items.AIR) {
            throw new IllegalArgumentException("air is not an item");
        }
    }

    @OracleLeaf("itemstack.same-item-same-components")
    public static ItemKey of(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("an empty stack has no key");
        // The transient components are dropped here, so two stacks that differ only in those
        // components get equal keys.
        return new ItemKey(stack.typeHolder(), stack.getComponentsPatch().forget(DataComponentType::isTransient));
    }

    /** Whether {@code stack} is the same item and components; the count does not enter the key. */
    public boolean matches(ItemStack stack) {
        // The empty check comes first because of() throws on an empty stack, and matches() answers
        // false instead.
        return !stack.isEmpty() && of(stack).equals(this);
    }

    public ItemStack toStack(int count) {
        // Zero and negative counts are refused rather than producing an empty stack.
        if (count <= 0) throw new IllegalArgumentException("count " + count);
        return new ItemStack(item, count, patch);
    }

    /** The item's own stack-size limit, as its components set it. */
    public int maxStackSize() {
        return toStack(1).getMaxStackSize();
    }

    // ── serialization ─────────────────────────────────────────────────────────

    public <T> DataResult<T> encode(DynamicOps<T> ops) {
        // The count is fixed at 1, so an encoded key never carries a stack size.
        return ItemStackTemplate.CODEC.encodeStart(ops, new ItemStackTemplate(item, 1, patch));
    }

    public static <T> DataResult<ItemKey> decode(DynamicOps<T> ops, T value) {
        return ItemStackTemplate.CODEC.parse(ops, value).flatMap(t -> {
            // Only the count of 1 that encode() writes is accepted, so a full stack cannot be read
            // back as a key.
            if (t.count() != 1) return DataResult.error(() -> "an item key has count 1, not " + t.count());
            var stripped = t.components().forget(DataComponentType::isTransient);
            // Stored data that still holds transient components is rejected rather than stripped,
            // so decoding never quietly changes the key it reads.
            if (!stripped.equals(t.components()))
                return DataResult.error(() -> "an item key holds no transient components");
            return DataResult.success(new ItemKey(t.item(), t.components()));
        });
    }

    /** Whether the serialized round-trip restores this key unchanged. */
    public boolean roundTrips(HolderLookup.Provider registries) {
        return definition(registries)
                .flatMap(d -> fromDefinition(d, registries))
                .result()
                .map(this::equals)
                .orElse(false);
    }

    // ── persistence ───────────────────────────────────────────────────────────
    //
    // A definition is bytes: the key encoded as NBT, wrapped under "key", and rendered as SNBT behind a
    // prefix. Definitions without the prefix are read as JSON.

    /** The {@code snbt:} prefix distinguishes a definition by content, never by file extension. */
    public DataResult<byte[]> definition(HolderLookup.Provider registries) {
        return encode(registries.createSerializationContext(NbtOps.INSTANCE)).map(tag -> {
            var wrapper = new CompoundTag();
            wrapper.put("key", tag);
            // The whole wrapper compound, key included, is rendered as SNBT text behind the prefix
            // and stored as UTF-8.
            return (SNBT + wrapper).getBytes(StandardCharsets.UTF_8);
        });
    }

    public static DataResult<ItemKey> fromDefinition(byte[] bytes, HolderLookup.Provider registries) {
        var text = new String(bytes, StandardCharsets.UTF_8);
        try {
            if (text.startsWith(SNBT)) {
                // The text after the prefix must parse as one full compound; a missing "key" entry
                // gives null, which is handled on the next line.
                Tag tag = TagParser.parseCompoundFully(text.substring(SNBT.length())).get("key");
                if (tag == null) return DataResult.error(() -> "a definition without its key");
                return decode(registries.createSerializationContext(NbtOps.INSTANCE), tag);
            }
            // A definition without the prefix: JSON.
            return decode(registries.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(text));
        } catch (CommandSyntaxException | RuntimeException e) {
            // Parse failures of both kinds come back as a DataResult error, so a bad definition
            // never throws out of this method.
            return DataResult.error(() -> "unreadable definition: " + e.getMessage());
        }
    }
}
