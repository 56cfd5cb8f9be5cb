// Stand-in for Minecraft's Container: a fixed number of item slots; only what Nortefen and the host call.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /**
     * Empty default here. Vanilla makes each container implement it.
     */
    default void setChanged() {
    }

    default int getMaxStackSize() {
        return 99;
    }

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++)
            if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /** Splits up to count off the stack in slot and returns it. */
    default ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.copyWithCount(Math.min(count, s.getCount()));
        s.shrink(out.getCount());
        setItem(slot, s.isEmpty() ? ItemStack.EMPTY : s);
        return out;
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
