// Stand-in for Minecraft's DataComponents: the component types Nortefen names plus the ones items use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /** Block and entity data are kept as compounds, stored as their SNBT text. */
    private static final Codec<CompoundTag> COMPOUND = Codec.STRING.comapFlatMap(s -> {
        try { return DataResult.success(TagParser.parseCompoundFully(s)); }
        catch (Exception e) { return DataResult.error(() -> "Bad compound: " + e.getMessage()); }
    }, CompoundTag::toString);
    /** Stacks inside stacks: resolved on use, since ItemStack initialises after this class. */
    private static final Codec<ItemContainerContents> STACKS = lazy(() -> ItemContainerContents.CODEC);

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.intRange(1, 99), false);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.intRange(1, Integer.MAX_VALUE), false);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.intRange(0, Integer.MAX_VALUE), false);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", Component.CODEC, false);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC, false);
    /** Food value of an edible item (its nutrition). */
    public static final DataComponentType<Integer> FOOD = register("food", Codec.intRange(0, Integer.MAX_VALUE), false);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", STACKS, false);
    public static final DataComponentType<ItemContainerContents> BUNDLE_CONTENTS = register("bundle_contents", STACKS, false);
    /** Book pages as text. */
    public static final DataComponentType<List<String>> WRITTEN_BOOK_CONTENT = register("written_book_content", Codec.STRING.listOf(), false);
    public static final DataComponentType<List<String>> WRITABLE_BOOK_CONTENT = register("writable_book_content", Codec.STRING.listOf(), false);
    public static final DataComponentType<CompoundTag> BLOCK_ENTITY_DATA = register("block_entity_data", COMPOUND, false);
    public static final DataComponentType<CompoundTag> ENTITY_DATA = register("entity_data", COMPOUND, false);
    public static final DataComponentType<List<CompoundTag>> BEES = register("bees", COMPOUND.listOf(), false);
    /** Client-only marker never saved with the stack. */
    public static final DataComponentType<Boolean> CREATIVE_SLOT_LOCK = register("creative_slot_lock", Codec.BOOL, true);

    private DataComponents() {}

    public static void bootstrap() {}

    private static <T> DataComponentType<T> register(String path, Codec<T> codec, boolean isTransient) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(path),
                new DataComponentType<>(codec, isTransient));
    }

    private static <A> Codec<A> lazy(Supplier<Codec<A>> codec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return codec.get().encodeStart(ops, value); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return codec.get().parse(ops, input); }
        };
    }
}
