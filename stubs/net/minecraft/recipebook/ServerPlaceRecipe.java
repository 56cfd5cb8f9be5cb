// Stand-in for Minecraft's ServerPlaceRecipe: moves items between the player's inventory and a crafting grid.
package net.minecraft.recipebook;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ServerPlaceRecipe {
    private final Inventory inventory;
    private final List<Slot> inputGridSlots;

    public ServerPlaceRecipe(Inventory inventory, List<Slot> inputGridSlots) {
        this.inventory = inventory;
        this.inputGridSlots = inputGridSlots;
    }

    /** Moves up to count of item from the main inventory into slot; returns how many were not moved. */
    public int moveItemToGrid(Slot slot, Holder<Item> item, int count) {
        int left = count;
        for (int i = 0; i < 36 && left > 0; i++) {
            ItemStack st = inventory.getItem(i);
            // This stub takes any stack of the item, whereas Minecraft skips damaged, enchanted or
            // renamed stacks.
            if (st.isEmpty() || !st.is(item)) continue;
            int before = st.getCount();
            slot.safeInsert(st, left);
            left -= before - st.getCount();
            if (st.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
        }
        inventory.setChanged();
        return left;
    }

    /** Puts every grid stack back into the inventory; what does not fit stays in its slot. */
    public void clearGrid() {
        for (Slot slot : inputGridSlots) {
            ItemStack st = slot.getItem().copy();
            if (st.isEmpty()) continue;
            inventory.placeItemBackInInventory(st, false, Prediction.NONE);
            slot.set(st.isEmpty() ? ItemStack.EMPTY : st);
        }
    }

    /** Whether the whole grid would fit into the inventory. */
    public boolean testClearGrid() {
        Inventory sim = new Inventory(inventory.player);
        for (int i = 0; i < inventory.getContainerSize(); i++) sim.setItem(i, inventory.getItem(i).copy());
        for (Slot slot : inputGridSlots) {
            ItemStack st = slot.getItem().copy();
            sim.add(st);
            if (!st.isEmpty()) return false;
        }
        return true;
    }
}
