// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), armour 36-39, offhand 40, selected slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    private static final int MAIN = 36;

    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    /**
     * Does nothing in this stub; Minecraft's Inventory counts each change.
     */
    @Override
    public void setChanged() {
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    /** First empty main slot (hotbar first), or -1 when full. */
    public int getFreeSlot() {
        for (int i = 0; i < MAIN; i++)
            if (items[i].isEmpty()) return i;
        return -1;
    }

    /** A non-full stack of the same item: the selected slot, then the offhand, then main slots in order. */
    private int slotWithRoom(ItemStack stack) {
        for (int k = -2; k < MAIN; k++) {
            int i = k == -2 ? selected : k == -1 ? SLOT_OFFHAND : k;
            ItemStack h = items[i];
            if (!h.isEmpty() && ItemStack.isSameItemSameComponents(h, stack)
                    && h.getCount() < Math.min(h.getMaxStackSize(), getMaxStackSize())) return i;
        }
        return -1;
    }

    /** Puts as much of stack as fits (shrinking it); returns false when no room is left. */
    private boolean put(ItemStack stack) {
        int i = slotWithRoom(stack);
        if (i < 0) i = getFreeSlot();
        if (i < 0) return false;
        ItemStack h = items[i];
        int n = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()) - h.getCount());
        if (h.isEmpty()) items[i] = stack.copyWithCount(n);
        else h.grow(n);
        stack.shrink(n);
        return true;
    }

    /** Adds the stack onto matching stacks, then into free slots; true when any of it was taken. */
    public boolean add(ItemStack stack) {
        int before = stack.getCount();
        while (!stack.isEmpty() && put(stack)) {
        }
        setChanged();
        return stack.getCount() < before;
    }

    /** Puts back what fits; the rest is dropped by the player when drop is set. */
    public void placeItemBackInInventory(ItemStack stack, boolean drop, Prediction prediction) {
        while (!stack.isEmpty() && put(stack)) {
        }
        if (drop && !stack.isEmpty()) {
            player.drop(stack.copy(), false, prediction);
            stack.setCount(0);
        }
        setChanged();
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /** Non-empty slots as {Slot:int, item:<ItemStack.CODEC>}. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            int slot = i;
            ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, items[i]).result().ifPresent(t -> {
                CompoundTag c = new CompoundTag();
                // Writes Slot as an int with the stack under a nested item key; Minecraft stores a
                // byte Slot beside the stack's own fields.
                c.putInt("Slot", slot);
                c.put("item", t);
                list.add(c);
            });
        }
        return list;
    }

    public void load(ListTag list) {
        Arrays.fill(items, ItemStack.EMPTY);
        for (int k = 0; k < list.size(); k++) {
            if (!(list.get(k) instanceof CompoundTag c)) continue;
            int slot = c.getInt("Slot").orElse(-1);
            Tag t = c.get("item");
            if (slot >= 0 && slot < items.length && t != null)
                ItemStack.CODEC.parse(NbtOps.INSTANCE, t).result().ifPresent(s -> items[slot] = s);
        }
        setChanged();
    }
}
