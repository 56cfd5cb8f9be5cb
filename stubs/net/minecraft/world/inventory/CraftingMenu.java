// Stand-in for Minecraft's CraftingMenu: the crafting table (result 0, 3x3 grid 1-9, inventory 10-45).
package net.minecraft.world.inventory;

import com.nortefen.mixin.CraftingMenuAccessor;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public class CraftingMenu extends AbstractCraftingMenu implements CraftingMenuAccessor {
    private final ContainerLevelAccess access;
    private final Player player;
    /** The block at the access position when the menu opened; it must stay there. */
    private final @Nullable Block block;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, 3, 3);
        this.access = access;
        this.player = inventory.player;
        this.block = access.evaluate((level, pos) -> level.getBlockState(pos).getBlock(), null);
        addResultSlot(player, 124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ContainerLevelAccess nortefen$access() {
        return access;
    }

    @Override
    protected Player owner() {
        return player;
    }

    @Override
    public boolean stillValid(Player p) {
        // Minecraft checks for a crafting table here, but this stub checks for whatever block
        // stood at the position when the menu opened, and with no position it never closes.
        return block == null || stillValid(access, p, block);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        return quickMoveCraft(p, index, 10, 46, true);
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // Minecraft returns the grid items only when the menu has a level and position, but this
        // stub does it on any server-side close, including menus opened with no position.
        if (!p.level().isClientSide()) clearContainer(p, craftSlots);
    }
}
