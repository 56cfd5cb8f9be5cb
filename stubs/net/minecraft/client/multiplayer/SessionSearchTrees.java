// Stand-in for Minecraft's SessionSearchTrees: keeps the creative search contents it was last given.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class SessionSearchTrees {
    private List<ItemStack> tooltipItems = List.of();
    private List<ItemStack> tagItems = List.of();
    private HolderLookup.@Nullable Provider registries;

    /**
     * Only keeps the registries and a copy of the list; the game also rebuilds its creative search
     * trees from them.
     */
    public void updateCreativeTooltips(HolderLookup.Provider registries, List<ItemStack> items) {
        this.registries = registries;
        this.tooltipItems = List.copyOf(items);
    }

    public void updateCreativeTags(List<ItemStack> items) {
        this.tagItems = List.copyOf(items);
    }

    public HolderLookup.@Nullable Provider registries() {
        return registries;
    }
}
