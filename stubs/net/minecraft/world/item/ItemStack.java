// Stand-in for Minecraft's ItemStack: item, count and a component patch over the item's prototype.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** Saved form (player data): the template form; an empty stack saves as air with count 0. */
    public static final Codec<ItemStack> CODEC = ItemStackTemplate.CODEC.xmap(
            t -> new ItemStack(t.item(), t.count(), t.components()),
            s -> new ItemStackTemplate(s.getItem().builtInRegistryHolder(), s.getCount(), s.getComponentsPatch()));
    /** Wire form: count (0 = empty), item id, patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buf, s) -> {
        buf.writeVarInt(s.getCount());
        if (s.isEmpty()) return;
        buf.writeVarInt(BuiltInRegistries.ITEM.getId(s.getItem()));
        DataComponentPatch.STREAM_CODEC.encode(buf, s.getComponentsPatch());
    }, buf -> {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = Objects.requireNonNull(BuiltInRegistries.ITEM.byId(buf.readVarInt()), "unknown item id");
        return new ItemStack(item.builtInRegistryHolder(), count, DataComponentPatch.STREAM_CODEC.decode(buf));
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) { this(item, count, new HashMap<>()); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) { this(item.value(), count, new HashMap<>(patch.entries())); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> typeHolder() { return getItem().builtInRegistryHolder(); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { count += n; }

    public void shrink(int n) { count -= n; }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, new HashMap<>(patch)); }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        ItemStack out = copyWithCount(Math.min(n, getCount()));
        shrink(out.getCount());
        return out;
    }

    public DataComponentMap getPrototype() { return getItem().components(); }

    public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(patch); }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        Optional<?> p = patch.get(type);
        return p != null ? (T) p.orElse(null) : getPrototype().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component; a value equal to the prototype's drops the patch entry. Returns the previous value. */
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) return remove(type);
        T old = get(type);
        if (Objects.equals(value, getPrototype().get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (getPrototype().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    /**
     * Unlike Minecraft, this stub ignores the UNBREAKABLE component, so an unbreakable item with
     * damage components still counts as damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    /** The hover name, then enchantments, then (advanced) durability and item id. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Minecraft's tooltip also shows lore, attribute modifiers and more, and uses translated
        // enchantment names and durability text. This stub builds only these plain lines.
        List<Component> lines = new ArrayList<>(List.of(getHoverName()));
        ItemEnchantments ench = get(DataComponents.ENCHANTMENTS);
        if (ench != null) ench.levels().forEach((id, lvl) -> lines.add(Component.literal(id + " " + lvl).withStyle(ChatFormatting.GRAY)));
        if (flag.isAdvanced() && isDamaged()) lines.add(Component.literal("Durability: " + (getMaxDamage() - getDamageValue()) + " / " + getMaxDamage()));
        if (flag.isAdvanced()) lines.add(Component.literal(getItem().toString()).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public boolean is(TagKey<Item> tag) { return typeHolder().is(tag); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack s) {
        return s.isEmpty() ? 0 : 31 * s.getItem().hashCode() + s.patch.hashCode();
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
