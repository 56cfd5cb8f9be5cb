package com.nortefen.server;

import com.nortefen.NortefenAttachments;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Outcome;
import com.nortefen.core.ledger.Txn;
import com.nortefen.item.ItemKey;
import com.nortefen.player.Prefs;
import com.nortefen.player.Rule;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Pickup-side auto-collect: a picked-up stack first tops up matching hotbar and offhand
 *  stacks, and the rest is deposited into the player's account, or the shared one for
 *  FORWARD items. */
public final class AutoCollect {

    private AutoCollect() {}

    /** Slots topUp fills, in order: hotbar 0-8, then the offhand (40). */
    private static final int[] TOP_UP = {0, 1, 2, 3, 4, 5, 6, 7, 8, Inventory.SLOT_OFFHAND};

    /** False for IGNORE items. Where auto-collect doesn't apply, the vanilla pickup's result.
     *  Otherwise true when the stack was fully consumed; a leftover goes the vanilla way and
     *  still counts as picked up if topUp moved part of it. */
    public static boolean pickup(ServerPlayer p, ItemStack stack, Predicate<ItemStack> vanilla) {
        NortefenServer s = NortefenServer.of(p.level().getServer());
        // Players with no completed and verified handshake, spectators and empty stacks always get
        // the vanilla pickup.
        if (s == null || !s.handshakes().said(p) || !s.handshakes().verified(p) || p.isSpectator() || stack.isEmpty()) {
            return vanilla.test(stack);
        }
        Prefs prefs = NortefenAttachments.prefs(p);
        Rule rule = Rule.of(prefs, stack);
        // Returning false without calling vanilla leaves IGNORE items on the ground.
        if (rule == Rule.IGNORE) return false;
        NortefenConfig config = s.config();
        if (!config.autoCollect() || !prefs.autoCollect() || rule == Rule.KEEP || keeps(p, stack)) {
            return vanilla.test(stack);
        }
        // Creative players deposit only when the config explicitly allows it.
        if (p.hasInfiniteMaterials() && !config.allowCreativeDeposit()) return vanilla.test(stack);
        int before = stack.getCount();
        topUp(p.getInventory(), stack);
        if (!stack.isEmpty()) {
            // Items without a network id skip the ledger and fall through to the vanilla path
            // below.
            OptionalInt id = s.keys().idFor(ItemKey.of(stack));
            // FORWARD items go to the shared account when remote forwarding is on or a coffer
            // is within 8 blocks; everything else goes to the player's own account.
            Account to = rule == Rule.FORWARD && (config.remoteForward() || CraftLink.nearCoffer(p.level(), p.blockPosition(), CraftLink.RADIUS))
                    ? Account.SHARED : Account.personal(p.getUUID());
            if (id.isPresent()) {
                Outcome o = s.store().ledger().apply(Txn.move(Cause.PICKUP, Account.WORLD, to, id.getAsInt(), stack.getCount()));
                // The stack is cleared only after the ledger accepts the move, so a failed
                // transaction never loses items.
                if (o.ok()) stack.setCount(0);
            }
        }
        // A leftover goes the vanilla way; a partial top-up still counts as a pickup.
        if (!stack.isEmpty()) return vanilla.test(stack) || stack.getCount() < before;
        return true;
    }

    /** Renamed items, and unstackable items while a free slot remains, stay in the inventory. */
    private static boolean keeps(ServerPlayer p, ItemStack stack) {
        if (stack.has(DataComponents.CUSTOM_NAME)) return true;
        // getFreeSlot returns a negative value when the inventory is full, and only then are
        // unstackable items deposited.
        return stack.getMaxStackSize() == 1 && p.getInventory().getFreeSlot() >= 0;
    }

    /** Merges the stack into matching stacks in the TOP_UP slots. */
    private static void topUp(Inventory inv, ItemStack stack) {
        boolean changed = false;
        for (int slot : TOP_UP) {
            if (stack.isEmpty()) break;
            ItemStack held = inv.getItem(slot);
            // Only merges into existing matching stacks; empty slots are never filled here.
            if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int room = held.getMaxStackSize() - held.getCount();
            int n = Math.min(room, stack.getCount());
            if (n <= 0) continue;
            held.grow(n);
            stack.shrink(n);
            changed = true;
        }
        if (changed) inv.setChanged();
    }
}
