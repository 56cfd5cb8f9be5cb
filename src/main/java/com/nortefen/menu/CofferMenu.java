package com.nortefen.menu;

import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.Bank;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * <p>Menu behind the Coffer screen.</p>
 */
public final class CofferMenu extends AbstractContainerMenu {
    /** Shared account id. */
    public static final int SHARED = 0;
    /** Personal account id. */
    public static final int PERSONAL = 1;

    /** Number of player-inventory slots in this menu. */
    public static final int INVENTORY_SLOTS = 36;

    /**
     * This is sent to the client when the menu opens, so both sides build the menu from the same
     * position, account and bank flag.
     */
    public record Opening(BlockPos pos, int account, boolean atBank) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Opening> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, Opening::pos,
                        ByteBufCodecs.VAR_INT, Opening::account,
                        ByteBufCodecs.BOOL, Opening::atBank,
                        Opening::new);
    }

    private final Opening opening;
    /** Real only when opened at the bank on the server. */
    private final ContainerLevelAccess access;
    /** The layout this menu was built against. */
    private final CofferLayout layout;

    /**
     * This is synced to the client as a data slot, so the account chosen on one side reaches the
     * other.
     */
    private final DataSlot account = DataSlot.standalone();
    /** Hidden while the inventory pane is closed. */
    private boolean playerSlotsHidden;

    /** A player-inventory slot that can be switched off with the collapsible panel. */
    private final class PlayerSlot extends Slot {
        PlayerSlot(Inventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean isActive() {
            // While the pane is collapsed, inactive slots cannot be clicked or drawn.
            return !playerSlotsHidden;
        }
    }

    /**
     * Builds the menu on either side; the client takes its layout from {@link CofferLayout#clientSource}.
     */
    public CofferMenu(int containerId, Inventory inventory, Opening opening) {
        super(NortefenRegistry.COFFER_MENU, containerId);
        this.opening = opening;
        boolean client = inventory.player.level().isClientSide();
        this.access = !client && opening.atBank()
                ? ContainerLevelAccess.create(inventory.player.level(), opening.pos())
                : ContainerLevelAccess.NULL;
        // The client's slot positions can differ from the server's. Only the slot order has to
        // match for slot indices to line up.
        this.layout = client ? CofferLayout.clientSource.get() : CofferLayout.SERVER;

        account.set(opening.account());
        addDataSlot(account);

        // The 27 main slots come first as menu indices 0-26 (inventory 9-35), then the hotbar as
        // 27-35 (inventory 0-8). INVENTORY_SLOTS depends on this count.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new PlayerSlot(inventory, 9 + row * 9 + col,
                        layout.invX() + col * CofferLayout.CELL, layout.invY() + row * CofferLayout.CELL));
        for (int col = 0; col < 9; col++)
            addSlot(new PlayerSlot(inventory, col, layout.invX() + col * CofferLayout.CELL, layout.invY() + 58));
    }

    /** Shows or hides the vanilla inventory slots along with the panel above them. */
    public void hidePlayerSlots(boolean hide) {
        this.playerSlotsHidden = hide;
    }

    public Opening opening() {
        return opening;
    }

    public int account() {
        // Any value other than PERSONAL is read as SHARED, so a stray synced value cannot name a
        // third account.
        return account.get() == PERSONAL ? PERSONAL : SHARED;
    }

    public void setAccount(int to) {
        account.set(to == PERSONAL ? PERSONAL : SHARED);
    }

    public boolean atBank() {
        return opening.atBank();
    }

    public CofferLayout layout() {
        return layout;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only the player's own slots deposit on shift-click. Every other index does nothing.
        if (player instanceof ServerPlayer sp
            && index >= 0 && index < INVENTORY_SLOTS) {
            Bank.depositSlot(sp, this, getSlot(index));
        }
        // nothing is moved between slots here
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (player instanceof ServerPlayer sp) {
            // Only -1 and -999 are accepted below zero. Any other negative id is dropped before
            // vanilla sees it.
            if (slotIndex < -1 && slotIndex != -999) {
                return;
            } // hostile slot id
            if (slotIndex == -999) {
                Bank.returnCursorEscrow(sp, this); // escrow cannot be dropped into the world -- reclaim it first
            }
            super.clicked(slotIndex, button, input, player);
            Bank.reconcileEscrow(sp, this); // settle escrow after the click
            return;
        }
        super.clicked(slotIndex, button, input, player);
    }

    /**
     * A personal account can stay open anywhere. A shared one needs the coffer block still in
     * reach, and only when opened at the bank.
     */
    @Override
    public boolean stillValid(Player player) {
        return account() == PERSONAL
                || (opening.atBank() && stillValid(access, player, NortefenRegistry.COFFER));
    }

    @Override
    public void removed(Player player) {
        if (player instanceof ServerPlayer sp) {
            // This runs before super.removed, so the cursor is settled before vanilla returns or
            // drops it.
            Bank.closeCursor(sp, this); // settle the cursor before closing
        }
        super.removed(player);
    }
}
