package com.nortefen.server;

import com.nortefen.item.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Plans where items would go in a player's inventory before anything is changed.
 *
 * <p>
 * The main rows are filled before the hotbar.
 */
public final class Inventories {
    /** The main inventory slots, hotbar included. */
    public static final int MAIN_SLOTS = 36;

    /**
     * Static helpers only; never instantiated.
     */
    private Inventories() {
    }

    /**
     * Where {@code placed} of an item would go, as growths of existing stacks and fresh stacks in
     * empty slots.
     */
    public record Plan(ItemKey key, List<int[]> moves, int placed) {
        /** Applies the planned moves to the inventory. */
        public void apply(Inventory inventory) {
            // Each move is {slot, count}; nothing is checked again, so the inventory must not
            // change between plan and apply.
            for (int[] m : moves) {
                int slot = m[0];
                int n = m[1];
                ItemStack held = inventory.getItem(slot);
                if (held.isEmpty())
                    inventory.setItem(slot, key.toStack(n));
                else
                    held.grow(n);
            }
            // Marks the inventory changed once, after all moves are applied.
            inventory.setChanged();
        }
    }

    /**
     * Plans placing {@code n} of {@code key}: matching stacks are topped up first, then empty slots
     * that {@code mayUseEmpty} allows are filled.
     */
    public static Plan plan(Inventory inventory, ItemKey key, int n, IntPredicate mayUseEmpty) {
        int max = key.maxStackSize();
        int left = n;
        List<int[]> moves = new ArrayList<>();
        for (int slot : order()) {
            if (left == 0)
                break;
            ItemStack held = inventory.getItem(slot);
            if (held.isEmpty() || !key.matches(held))
                continue;
            // Room honours the smaller of the key's and the held stack's own max size, and is
            // never negative.
            int room = Math.max(0, Math.min(max, held.getMaxStackSize()) - held.getCount());
            int put = Math.min(room, left);
            if (put > 0) {
                moves.add(new int[] { slot, put });
                left -= put;
            }
        }
        for (int slot : order()) {
            if (left == 0)
                break;
            // Empty slots are used only after every matching stack is full, and only where the
            // predicate allows.
            if (!inventory.getItem(slot).isEmpty() || !mayUseEmpty.test(slot))
                continue;
            int put = Math.min(max, left);
            moves.add(new int[] { slot, put });
            left -= put;
        }
        // placed can be below n when space runs out; the caller keeps the difference.
        return new Plan(key, moves, n - left);
    }

    /**
     * Slots 9 to 35 first, then hotbar slots 0 to 8, so the hotbar fills last.
     */
    private static int[] order() {
        int[] out = new int[MAIN_SLOTS];
        for (int i = 0; i < 27; i++)
            out[i] = 9 + i;
        for (int i = 0; i < 9; i++)
            out[27 + i] = i;
        return out;
    }
}
