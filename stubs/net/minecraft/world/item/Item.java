// Stand-in for Minecraft's Item: a registered item kind with its prototype components and name.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class Item {
    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        Objects.requireNonNull(properties.id, "Item id not set");
        components = new DataComponentMap(properties.components);
        descriptionId = (properties.blockPrefix ? "block." : "item.")
                + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath().replace('/', '.');
    }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    public Component getName() { return Component.translatable(descriptionId); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private @Nullable ResourceKey<Item> id;
        private boolean blockPrefix;

        /**
         * Only the stack size is preset here, while Minecraft's Properties start with more default
         * components, such as rarity, lore and enchantments.
         */
        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, 64); }

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }

        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        /** A damageable item: stack of 1, MAX_DAMAGE set, DAMAGE 0. */
        public Properties durability(int max) {
            return component(DataComponents.MAX_DAMAGE, max).component(DataComponents.DAMAGE, 0).stacksTo(1);
        }

        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    /** What a tooltip is built against: the level it shows in, if any. */
    public record TooltipContext(@Nullable Level level) {
        public static final TooltipContext EMPTY = new TooltipContext(null);

        public static TooltipContext of(@Nullable Level level) { return new TooltipContext(level); }
    }
}
