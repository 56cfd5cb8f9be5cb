package com.nortefen.server;

import com.nortefen.NortefenAttachments;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Txn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Refills a hand slot when the last of an item is used up or breaks. The main inventory is tried
 * first, then the player's personal bank account, then the shared account where allowed.
 *
 * <p>Refills are queued and carried out from {@link #tick} once they are due.
 */
public final class Refill {

    /**
     * How long a refill waits when the client reports IPN auto-refill.
     */
    static final int IPN_WAIT_TICKS = 6;

    private final NortefenServer nortefen;

    /** A watched hand. {@code slot} is the slot that emptied: the selected one, or 40 for offhand. */
    private record Pending(ServerPlayer player, UUID uuid, int slot, boolean offhand, ItemStack template, boolean broken, long due) {
    }

    private final List<Pending> pending = new ArrayList<>();

    Refill(NortefenServer nortefen) {
        this.nortefen = nortefen;
    }

    public void used(ServerPlayer player, InteractionHand hand, ItemStack template) {
        watch(player, hand == InteractionHand.OFF_HAND, template, false);
    }

    public void broke(ServerPlayer player, EquipmentSlot slot, ItemStack template) {
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        watch(player, slot == EquipmentSlot.OFFHAND, template, true);
    }

    private void watch(ServerPlayer player, boolean offhand, ItemStack template, boolean broken) {
        if (template.isEmpty() || player.hasInfiniteMaterials() || player.isSpectator()) return;
        // Only players whose client has completed the handshake get refills.
        if (!nortefen.handshakes().said(player)) return;
        if (!NortefenAttachments.prefs(player).refillHotbar()) return;

        var client = nortefen.handshakes().client(player);
        // With IPN auto-refill the request waits 6 ticks so the client can refill first; otherwise
        // it is due at once.
        long due = player.level().getGameTime() + (client != null && client.ipnAutoRefill() ? IPN_WAIT_TICKS : 0);

        // Only the most recent request per player and slot is kept.
        int slot = offhand ? Inventory.SLOT_OFFHAND : player.getInventory().getSelectedSlot();
        // Replacing earlier requests for the same slot means a fast run of uses refills once, with
        // the newest template.
        pending.removeIf(r -> r.uuid().equals(player.getUUID()) && r.slot() == slot);
        // The template is copied at count 1, so later changes to the used stack do not alter what
        // is matched.
        pending.add(new Pending(player, player.getUUID(), slot, offhand, template.copyWithCount(1), broken, due));
    }

    /** Carries out the refills that are due and drops those whose player is gone. */
    void tick() {
        if (pending.isEmpty()) return;

        var it = pending.iterator();
        while (it.hasNext()) {
            var request = it.next();
            var player = nortefen.server().getPlayerList().getPlayer(request.uuid());
            // Matched by object as well as uuid: a player who reconnected does not inherit the request.
            if (player == null || player != request.player() || player.isRemoved() || player.hasDisconnected()) {
                it.remove();
                continue;
            }
            // A request not yet due stays queued and is checked again on the next tick.
            if (player.level().getGameTime() < request.due()) continue;

            // Removed before refilling, so a request that throws is dropped rather than retried
            // every tick.
            it.remove();
            try {
                refill(player, request);
            } catch (RuntimeException e) {
                nortefen.journal().emit("refill.error", j -> j
                        .str("player", request.uuid().toString())
                        .str("error", e.toString()));
            }
        }
    }

    /** Drops every queued refill for a player. */
    void forget(UUID player) {
        pending.removeIf(r -> r.uuid().equals(player));
    }

    private void refill(ServerPlayer player, Pending request) {
        var inv = player.getInventory();

        // Only while no container menu is open.
        if (player.containerMenu != player.inventoryMenu) return;

        // Skip if the selection moved away or the slot has been filled meanwhile.
        if (!request.offhand() && inv.getSelectedSlot() != request.slot()) return;
        if (!inv.getItem(request.slot()).isEmpty()) return;

        // Slots the client has locked through IPN are never refilled.
        if (nortefen.handshakes().ipnLocked(player).contains(request.slot())) {
            return;
        }

        // 1. The inventory, unless IPN is loaded on the client.
        var client = nortefen.handshakes().client(player);
        if (client == null || !client.ipnLoaded()) {
            if (fromInventory(inv, request)) return;
        }

        // 2. The bank: the personal account for verified players, then the shared one.
        if (nortefen.handshakes().verified(player)
                && fromBank(player, request, Account.personal(player.getUUID()), "nortefen.message.refilled.personal")) return;
        var config = nortefen.config();
        if (config.sharedRefill() && config.mayWithdrawShared(player)) {
            fromBank(player, request, Account.SHARED, "nortefen.message.refilled.shared");
        }
    }

    private boolean fromInventory(Inventory inv, Pending request) {
        int best = -1;
        // Main inventory slots, excluding the hotbar.
        for (int i = 9; i < Inventories.MAIN_SLOTS; i++) {
            var stack = inv.getItem(i);
            if (stack.isEmpty() || !matches(request, stack)) continue;
            if (best < 0 || better(request, stack, inv.getItem(best))) best = i;
        }
        if (best < 0) return false;

        // The whole stack moves, not just one item.
        inv.setItem(request.slot(), inv.getItem(best));
        inv.setItem(best, ItemStack.EMPTY);
        inv.setChanged();
        return true;
    }

    private boolean fromBank(ServerPlayer player, Pending request, Account from, String message) {
        var ledger = nortefen.store().ledger();

        int best = -1;
        ItemStack bestStack = ItemStack.EMPTY;
        for (int id : nortefen.keys().keysOf(request.template().getItem())) {
            // Ids with zero or negative balance are skipped before their key is looked up.
            if (ledger.balance(from, id) <= 0) continue;

            var key = nortefen.keys().key(id);
            if (key == null) continue; // opaque id

            var candidate = key.toStack(1);
            if (!matches(request, candidate)) continue;
            if (best < 0 || better(request, candidate, bestStack)) {
                best = id;
                bestStack = candidate;
            }
        }
        if (best < 0) return false;

        var key = nortefen.keys().key(best);
        // Takes at most one full stack; a balance of 100 of a 64-stack item moves 64.
        int take = (int) Math.min(key.maxStackSize(), ledger.balance(from, best));

        // The ledger move must succeed before the stack is placed, so a rejected transaction
        // leaves the slot empty.
        var receipt = ledger.apply(Txn.move(Cause.REFILL, from, Account.inventory(player.getUUID()), best, take));
        if (!receipt.ok()) return false;

        player.getInventory().setItem(request.slot(), key.toStack(take));
        player.getInventory().setChanged();

        player.sendOverlayMessage(Component.translatable(message, key.toStack(1).getHoverName()));
        return true;
    }

    private static boolean matches(Pending request, ItemStack candidate) {
        // A broken tool is replaced by another of the same item, whatever its components.
        if (request.broken()) return candidate.is(request.template().getItem());
        return ItemStack.isSameItemSameComponents(candidate, request.template());
    }

    private static boolean better(Pending request, ItemStack first, ItemStack second) {
        // For used-up items every candidate matches exactly, so the first found is kept.
        if (!request.broken()) return false;

        // For a broken tool, matching enchantments come first, then the least damage.
        var e1 = first.get(DataComponents.ENCHANTMENTS);
        var e2 = second.get(DataComponents.ENCHANTMENTS);
        var want = request.template().get(DataComponents.ENCHANTMENTS);

        var s1 = Objects.equals(e1, want);
        var s2 = Objects.equals(e2, want);
        // A candidate whose enchantments match wins over one that does not, whatever the damage.
        if (s1 != s2) return s1;

        // On a tie in damage the earlier candidate is kept.
        return first.getDamageValue() < second.getDamageValue();
    }

    public int pendingCount() {
        return pending.size();
    }
}
