// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack, data slots, plain click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * Holds a menu's slots, the stack carried on the cursor, its data slots and the state of a drag,
 * and applies clicks to them on the local side. Subclasses add slots and supply quick-move and
 * validity, and the server half calls broadcastChanges to copy its state into the client's menu.
 * Click handling follows Minecraft's rules in reduced form, and there are no slot listeners or
 * state ids.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int dragType = -1;
    private final Set<Slot> dragSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The menu's type; null for the player's own inventory menu, which has none. */
    public @Nullable MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** The 27 main rows, then the hotbar 58 pixels below their top. */
    protected void addStandardInventorySlots(Inventory inventory, int x, int y) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inventory, 9 + r * 9 + c, x + c * 18, y + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inventory, c, x + c * 18, y + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** True when the block is still at the access position and the player within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.blockPosition().distSqr(pos) <= 64.0, true);
    }

    /** Called by a container of this menu when its contents change. */
    public void slotsChanged(Container container) {
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack c = carried;
            carried = ItemStack.EMPTY;
            player.getInventory().placeItemBackInInventory(c, true, Prediction.NONE);
        }
    }

    /** Hands every stack of the container back to the player (dropping what does not fit). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (s.isEmpty()) continue;
            container.setItem(i, ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(s, true, Prediction.NONE);
        }
    }

    /** Moves stack into slots [start, end): first onto matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack cur = s.getItem();
                if (pass == 0 ? cur.isEmpty() || !ItemStack.isSameItemSameComponents(cur, stack) : !cur.isEmpty())
                    continue;
                int before = stack.getCount();
                s.safeInsert(stack, before);
                moved |= stack.getCount() < before;
            }
        return moved;
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (input != ContainerInput.QUICK_CRAFT) dragType = -1;
        Slot s = slotIndex >= 0 && slotIndex < slots.size() ? slots.get(slotIndex) : null;
        switch (input) {
            case PICKUP -> {
                if (slotIndex == -999 && !carried.isEmpty()) {
                    if (button == 0) {
                        player.drop(carried, true, Prediction.NONE);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.copyWithCount(1), true, Prediction.NONE);
                        carried.shrink(1);
                    }
                }
                if (s == null) break;
                ItemStack it = s.getItem();
                if (it.isEmpty()) {
                    s.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (s.mayPickup(player)) {
                    boolean same = ItemStack.isSameItemSameComponents(it, carried);
                    if (carried.isEmpty())
                        carried = s.safeTake(button == 0 ? it.getCount() : (it.getCount() + 1) / 2, Integer.MAX_VALUE, player);
                    else if (s.mayPlace(carried)) {
                        if (same) s.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                        else if (carried.getCount() <= s.getMaxStackSize(carried)) {
                            s.set(carried);
                            carried = it;
                        }
                    } else if (same && it.getCount() <= carried.getMaxStackSize() - carried.getCount())
                        carried.grow(s.safeTake(it.getCount(), Integer.MAX_VALUE, player).getCount());
                }
            }
            case QUICK_MOVE -> {
                if (s == null || !s.mayPickup(player)) break;
                ItemStack r = quickMoveStack(player, slotIndex);
                // The result slot refills after each take, so keep moving while it offers the same item.
                while (!r.isEmpty() && ItemStack.isSameItem(s.getItem(), r)) r = quickMoveStack(player, slotIndex);
            }
            case SWAP -> {
                Inventory inv = player.getInventory();
                if (s == null || button < 0 || button >= inv.getContainerSize()) break;
                ItemStack held = inv.getItem(button), it = s.getItem();
                if (it.isEmpty()) {
                    if (held.isEmpty() || !s.mayPlace(held)) break;
                    int n = Math.min(held.getCount(), s.getMaxStackSize(held));
                    s.set(held.copyWithCount(n));
                    held.shrink(n);
                    inv.setItem(button, held.isEmpty() ? ItemStack.EMPTY : held);
                } else if (s.mayPickup(player)) {
                    if (held.isEmpty()) inv.setItem(button, s.safeTake(it.getCount(), Integer.MAX_VALUE, player));
                    else if (s.mayPlace(held) && held.getCount() <= s.getMaxStackSize(held)) {
                        s.set(held);
                        inv.setItem(button, it);
                        s.onTake(player, it);
                    }
                }
            }
            case CLONE -> {
                if (s != null && s.hasItem() && carried.isEmpty() && player.hasInfiniteMaterials())
                    carried = s.getItem().copyWithCount(s.getItem().getMaxStackSize());
            }
            case THROW -> {
                if (s == null || !carried.isEmpty() || !s.hasItem()) break;
                ItemStack out = s.safeTake(button == 0 ? 1 : s.getItem().getCount(), Integer.MAX_VALUE, player);
                if (!out.isEmpty()) player.drop(out, true, Prediction.NONE);
            }
            case QUICK_CRAFT -> {
                // button: bits 0-1 stage (0 start, 1 add slot, 2 end), bits 2-3 type (0 split, 1 one each, 2 full stacks)
                int stage = button & 3, type = (button >> 2) & 3;
                if (stage == 0) {
                    dragType = type;
                    dragSlots.clear();
                } else if (stage == 1 && type == dragType && s != null && !carried.isEmpty() && s.mayPlace(carried)
                        && (!s.hasItem() || ItemStack.isSameItemSameComponents(s.getItem(), carried))) {
                    dragSlots.add(s);
                } else if (stage == 2 && type == dragType && !dragSlots.isEmpty() && !carried.isEmpty()) {
                    int each = type == 0 ? Math.max(1, carried.getCount() / dragSlots.size()) : 1;
                    for (Slot d : dragSlots) {
                        if (type == 2 && player.hasInfiniteMaterials()) d.safeInsert(carried.copy(), carried.getMaxStackSize());
                        else if (type != 2) d.safeInsert(carried, each);
                    }
                    dragType = -1;
                    dragSlots.clear();
                }
            }
            // Takes from matching slots in a single pass in slot order, whereas Minecraft first
            // takes from partial stacks and only then from full ones.
            case PICKUP_ALL -> {
                if (s == null || carried.isEmpty()) break;
                for (Slot o : slots) {
                    int room = carried.getMaxStackSize() - carried.getCount();
                    if (room <= 0) break;
                    if (o.hasItem() && !(o instanceof ResultSlot) && ItemStack.isSameItemSameComponents(o.getItem(), carried))
                        carried.grow(o.safeTake(o.getItem().getCount(), room, player).getCount());
                }
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /**
     * Copies slot items, the carried stack and data slot values into the connected client's menu with
     * the same container id, when that client plays the server player who owns this menu.
     */
    public void broadcastChanges() {
        // Minecraft sends changed slots, the carried stack and data values to the player over the
        // network through the menu's synchronizer; here they are written straight into the local
        // client's menu with the same container id. This has an effect only when the client
        // connection reports the server player who owns this menu.
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        if (conn == null || mc.player == null) return;
        ServerPlayer owner = conn.getServerPlayer();
        if (owner == null || (owner.containerMenu != this && owner.inventoryMenu != this)) return;
        AbstractContainerMenu client = containerId == 0 ? mc.player.inventoryMenu : mc.player.containerMenu;
        if (client == null || client == this || client.containerId != containerId) return;
        for (int i = 0; i < slots.size() && i < client.slots.size(); i++)
            client.slots.get(i).set(slots.get(i).getItem().copy());
        client.setCarried(carried.copy());
        for (int i = 0; i < dataSlots.size() && i < client.dataSlots.size(); i++)
            client.dataSlots.get(i).set(dataSlots.get(i).get());
    }
}
