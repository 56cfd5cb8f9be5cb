// Stand-in for Minecraft's Slot: one container position shown in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** Position of this slot in its menu (set by addSlot). */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int count) {
        return container.removeItem(slot, count);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /** Removes up to min(count, max) when pickup is allowed, then runs onTake. */
    public ItemStack safeTake(int count, int max, Player player) {
        if (!mayPickup(player)) return ItemStack.EMPTY;
        ItemStack out = remove(Math.min(count, max));
        if (!out.isEmpty()) onTake(player, out);
        return out;
    }

    /** Moves up to n from stack into this slot (shrinking stack); returns stack. */
    public ItemStack safeInsert(ItemStack stack, int n) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack cur = getItem();
        int k = Math.min(Math.min(n, stack.getCount()), getMaxStackSize(stack) - cur.getCount());
        if (k <= 0) return stack;
        if (cur.isEmpty()) set(stack.copyWithCount(k));
        else if (ItemStack.isSameItemSameComponents(cur, stack)) {
            cur.grow(k);
            set(cur);
        } else return stack;
        stack.shrink(k);
        return stack;
    }
}
