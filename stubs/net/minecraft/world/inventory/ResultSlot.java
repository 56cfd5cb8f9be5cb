// Stand-in for Minecraft's ResultSlot: the crafting output; taking it uses up one of each grid ingredient.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player taker, ItemStack stack) {
        // The built-in recipes leave no remainders, so nothing is ever dropped here.
        for (int i = 0; i < craftSlots.getContainerSize(); i++)
            if (!craftSlots.getItem(i).isEmpty()) craftSlots.removeItem(i, 1);
        setChanged();
    }
}
