/*
 * Handles coffer menu actions on the server by moving counts between ledger accounts (personal,
 * shared, per-player cursor and grid escrows, and an inventory account) and the player's real
 * inventory, cursor and crafting grids. act checks the payload against the open CofferMenu and
 * dispatches on the operation. It turns any runtime exception into INTERNAL_ERROR, sends ActFail
 * with the client's sequence number when a reason comes back, and then broadcasts menu changes.
 * Takes apply the ledger move before touching items and book a reverse move through compensate if
 * the item change throws. Deposits change items only after the ledger accepts. The
 * session-boundary methods and annex line up the cursor and grid escrows with what the player
 * really holds.
 */
package com.nortefen.server;

import com.nortefen.Nortefen;
import com.nortefen.NortefenAttachments;
import com.nortefen.api.NortefenApi;
import com.nortefen.core.ReasonCode;
import com.nortefen.core.commit.LogRecord;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.core.ledger.Outcome;
import com.nortefen.core.ledger.Posting;
import com.nortefen.core.ledger.Txn;
import com.nortefen.item.ItemKey;
import com.nortefen.menu.CofferMenu;
import com.nortefen.net.Net;
import com.nortefen.net.Payloads;
import com.nortefen.player.Prefs;
import com.nortefen.player.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Item movements between the coffer accounts and the player's inventory
 * and cursor. The ledger moves first, then the items; a failed item move
 * is compensated in the ledger.
 */
public final class Bank {

	private Bank() {}

	/**
	 * STACK fills the cursor up to the stack limit, ONE takes a single item, and HALF takes half
	 * of the maximum stack size, rounded up.
	 */
	enum Take { STACK, ONE, HALF }

	/**
	 * Receives the part of a stack that stowOwn could not place, such as m::setCarried or
	 * slot::set, so each caller decides where that remainder goes back.
	 */
	private interface Sink { void put(ItemStack rest); }

	// ---- account and escrow resolution ----------------------------------------------

	static Account account(ServerPlayer p, CofferMenu m) {
		// Any value other than SHARED maps to the player's personal account, keyed by UUID.
		return m.account() == CofferMenu.SHARED ? Account.SHARED : Account.personal(p.getUUID());
	}

	static Account escrow(ServerPlayer p, CofferMenu m) {
		// Cursor escrow is kept per player and split by account kind, so items taken from Shared
		// and from Personal are tracked apart and can each return to their own account.
		return Account.escrow(p.getUUID(), "cursor",
				m.account() == CofferMenu.SHARED ? Account.Kind.SHARED : Account.Kind.PERSONAL);
	}

	/** All cursor escrows a player may hold, for either account. */
	private static List<Account> cursorEscrows(ServerPlayer p) {
		// Callers that consume escrow in sequence draw from the shared escrow first, then the
		// personal one, because of this order.
		return List.of(Account.escrow(p.getUUID(), "cursor", Account.Kind.SHARED),
				Account.escrow(p.getUUID(), "cursor", Account.Kind.PERSONAL));
	}

	private static @Nullable NortefenServer server(ServerPlayer p) {
		// May be null; every public entry point returns early when it is.
		return NortefenServer.of(p.level().getServer());
	}

	// ---- dispatch -------------------------------------------------------------------

	public static void act(ServerPlayer p, Payloads.Act a) {
		NortefenServer s = server(p);
		// Actions from players without a handshake are dropped without any ActFail.
		if (s == null || !s.handshakes().said(p)) return;
		// A stale container id, another open menu or an invalid menu is also ignored silently.
		if (!(p.containerMenu instanceof CofferMenu m)
				|| m.containerId != a.containerId() || !m.stillValid(p)) return;
		ReasonCode why;
		try {
			why = switch (a.op()) {
				case TAKE_STACK -> take(s, p, m, a.netId(), Take.STACK);
				case TAKE_ONE -> take(s, p, m, a.netId(), Take.ONE);
				case TAKE_HALF -> take(s, p, m, a.netId(), Take.HALF);
				case TAKE_TO_INVENTORY -> takeToInventory(s, p, m, a.netId(), -1);
				// Only hotbar slots 0 to 8 are accepted; any other slot yields null, so nothing
				// happens and no failure is reported.
				case TAKE_TO_HOTBAR -> a.slot() >= 0 && a.slot() < 9
						? takeToInventory(s, p, m, a.netId(), a.slot()) : null;
				case DEPOSIT_CURSOR -> depositCursor(s, p, m, true);
				case DEPOSIT_CURSOR_ONE -> depositCursor(s, p, m, false);
				// The skip list is copied into a set for the per-slot contains checks in
				// depositInventory.
				case DEPOSIT_INVENTORY -> depositInventory(s, p, m, new HashSet<>(a.skipSlots()));
				case SWITCH_ACCOUNT -> switchAccount(s, p, m, a.slot());
				// Each toggle reads the current prefs and stores a flipped copy through setPrefs,
				// which also sends the prefs to the client.
				case TOGGLE_AUTO_COLLECT -> setPrefs(s, p,
						NortefenAttachments.prefs(p).withAutoCollect(!NortefenAttachments.prefs(p).autoCollect()));
				case TOGGLE_MAGNET -> setPrefs(s, p,
						NortefenAttachments.prefs(p).withMagnet(!NortefenAttachments.prefs(p).magnet()));
				case CYCLE_RULE -> cycleRule(s, p, a.netId());
				// The slot field doubles as a flag here: 1 means send everything that is not a
				// favourite.
				case SEND_TO_SHARED -> sendToShared(s, p, m, a.slot() == 1);
				case TRANSFER_STACK -> transferStack(s, p, m, a.netId());
				case TOGGLE_AUTO_FORWARD -> setPrefs(s, p,
						NortefenAttachments.prefs(p).withAutoForward(!NortefenAttachments.prefs(p).autoForward()));
				case TOGGLE_FAVOURITE -> toggleFavourite(s, p, a.netId());
				case TOGGLE_REFILL_GRID -> setPrefs(s, p,
						NortefenAttachments.prefs(p).withRefillGrid(!NortefenAttachments.prefs(p).refillGrid()));
				case TOGGLE_REFILL_HOTBAR -> setPrefs(s, p,
						NortefenAttachments.prefs(p).withRefillHotbar(!NortefenAttachments.prefs(p).refillHotbar()));
				// Unknown operations return null and so produce no failure message.
				case UNKNOWN -> null;
			};
		} catch (RuntimeException e) {
			// Any handler exception is journaled, logged and reported as INTERNAL_ERROR instead of
			// reaching the network layer.
			s.journal().emit("act.error", l -> l.str("op", a.op().name()).str("error", e.toString()));
			Nortefen.LOGGER.error("Nortefen act {} failed", a.op(), e);
			why = ReasonCode.INTERNAL_ERROR;
		}
		// Null means success or a silent ignore; only a reason code produces ActFail, echoing the
		// client's seq.
		if (why != null) Net.send(p, new Payloads.ActFail(a.seq(), why.name()));
		// Runs after failures as well, so the client sees the server's real menu state either way.
		m.broadcastChanges();
	}

	/**
	 * The target account arrives in the slot field. Guards run in order: unknown target, no-op
	 * switch, busy cursor (escrowed cursor items must not cross accounts), an unverified player
	 * for Personal, and not at a bank for Shared.
	 */
	private static @Nullable ReasonCode switchAccount(NortefenServer s, ServerPlayer p, CofferMenu m, int to) {
		if (to != CofferMenu.SHARED && to != CofferMenu.PERSONAL) return ReasonCode.INTERNAL_ERROR;
		if (to == m.account()) return null;
		if (!m.getCarried().isEmpty()) return ReasonCode.CURSOR_BUSY;
		if (to == CofferMenu.PERSONAL && !s.handshakes().verified(p)) return ReasonCode.IDENTITY_UNVERIFIED;
		if (to == CofferMenu.SHARED && !m.atBank()) return ReasonCode.NOT_AT_BANK;
		m.setAccount(to);
		// Re-check validity after the switch and roll back if it no longer holds.
		if (!m.stillValid(p)) {
			// The opposite value is the previous account, because a switch to the current account
			// already returned above.
			m.setAccount(to == CofferMenu.SHARED ? CofferMenu.PERSONAL : CofferMenu.SHARED);
			return ReasonCode.NOT_AT_BANK;
		}
		// Sends the catalog of the newly opened account.
		s.catalogs().open(p, to);
		return null;
	}

	private static @Nullable ReasonCode setPrefs(NortefenServer s, ServerPlayer p, Prefs prefs) {
		// Always returns null, so preference changes never produce an ActFail.
		p.setAttached(NortefenAttachments.PREFS, prefs);
		s.sendPrefs(p);
		return null;
	}

	/** Shared WITHDRAW gate. */
	private static @Nullable ReasonCode mayTake(NortefenServer s, ServerPlayer p, CofferMenu m) {
		// Only withdrawals from Shared are gated; the Personal account always passes.
		return m.account() == CofferMenu.SHARED && !s.config().mayWithdrawShared(p)
				? ReasonCode.NOT_ALLOWED : null;
	}

	/** Shared DEPOSIT gate: creative players deposit only when the config allows it. */
	private static boolean mayDeposit(NortefenServer s, ServerPlayer p) {
		// Callers use this for deposits into either account: only players with infinite materials
		// are held back, and only when the config disallows it.
		return !p.hasInfiniteMaterials() || s.config().allowCreativeDeposit();
	}

	private static @Nullable ReasonCode cycleRule(NortefenServer s, ServerPlayer p, int netId) {
		ItemKey key = s.keys().key(netId);
		if (key == null) return ReasonCode.UNKNOWN_ENTRY;
		// Rules are keyed by the registry id string, so every variant of one item shares a single
		// rule.
		String item = BuiltInRegistries.ITEM.getKey(key.item().value()).toString();
		Prefs before = NortefenAttachments.prefs(p);
		Prefs after = before.withRule(item, before.ruleOf(item).next());
		// When withRule returns the same instance, nothing changed, and that is reported as
		// NO_ROOM.
		if (after == before) return ReasonCode.NO_ROOM;
		return setPrefs(s, p, after);
	}

	/** Forward the forward-ruled kinds, or with everything all non-favourite kinds, to Shared. */
	private static @Nullable ReasonCode sendToShared(NortefenServer s, ServerPlayer p,
			CofferMenu m, boolean everything) {
		// Forwarding draws from the personal account, so the player's identity must be verified.
		if (!s.handshakes().verified(p)) return ReasonCode.IDENTITY_UNVERIFIED;
		// With remoteForward off, the player must be at a bank or within CraftLink.RADIUS of a
		// coffer.
		if (!s.config().remoteForward() && !m.atBank()
				&& !CraftLink.nearCoffer(p.level(), p.blockPosition(), CraftLink.RADIUS)) {
			return ReasonCode.NOT_AT_BANK;
		}
		// The moved count from forward is dropped, so refused batches are not reported to the
		// client.
		forward(s, p, everything);
		return null;
	}

	/**
	 * Move one stack between the personal and the shared account. The open
	 * account is the source.
	 */
	private static @Nullable ReasonCode transferStack(NortefenServer s, ServerPlayer p, CofferMenu m, int netId) {
		if (!s.handshakes().verified(p)) return ReasonCode.IDENTITY_UNVERIFIED;
		ItemKey key = s.keys().key(netId);
		if (key == null) return ReasonCode.UNKNOWN_ENTRY;
		// The direction follows the open account: Shared to Personal is a withdrawal and passes
		// the withdraw gate, while Personal to Shared passes the same location check as
		// sendToShared.
		boolean toPersonal = m.account() == CofferMenu.SHARED;
		if (toPersonal) {
			ReasonCode refused = mayTake(s, p, m);
			if (refused != null) return refused;
		} else if (!s.config().remoteForward() && !m.atBank()
				&& !CraftLink.nearCoffer(p.level(), p.blockPosition(), CraftLink.RADIUS)) {
			return ReasonCode.NOT_AT_BANK;
		}
		Account from = account(p, m);
		Account to = toPersonal ? Account.personal(p.getUUID()) : Account.SHARED;
		Ledger ledger = s.store().ledger();
		long have = ledger.balance(from, netId);
		if (have <= 0) return ReasonCode.INSUFFICIENT;
		Outcome o = ledger.apply(Txn.move(
				Cause.TRANSFER, from, to, netId, Math.min(key.maxStackSize(), have)));
		return o.ok() ? null : o.refused();
	}

	/**
	 * Move every `forward`-ruled kind (with everything: every non-favourite
	 * kind) from the personal account to Shared.
	 * Returns the number of items moved.
	 */
	public static long forward(NortefenServer s, ServerPlayer p, boolean everything) {
		Ledger ledger = s.store().ledger();
		Prefs prefs = NortefenAttachments.prefs(p);
		Account from = Account.personal(p.getUUID());
		long moved = 0;
		Txn.Builder b = Txn.builder(Cause.TRANSFER);
		// Iterates a snapshot, so the loop does not depend on whether the balance map reflects the
		// applies made inside it.
		for (Map.Entry<Integer, Long> e : Map.copyOf(ledger.balances(from)).entrySet()) {
			ItemKey key = s.keys().key(e.getKey());
			if (key == null) continue;
			ItemStack stack = key.toStack(1);
			// With everything set, every kind that is not a favourite is sent; otherwise only
			// kinds whose rule is FORWARD.
			boolean send = everything
					? !prefs.isFavourite(BuiltInRegistries.ITEM.getKey(stack.getItem()))
					: Rule.of(prefs, stack) == Rule.FORWARD;
			if (!send) continue;
			// Each selected kind moves its whole personal balance.
			b.move(from, Account.SHARED, e.getKey(), e.getValue());
			// A refused batch is dropped and not counted, and later batches still run. For
			// example, 4500 selected kinds apply as 2000, 2000, then 500 after the loop.
			if (b.size() >= 2000) {   // apply in batches of 2000 moves
				Txn txn = b.build();
				if (ledger.apply(txn).ok()) moved += total(txn);
				b = Txn.builder(Cause.TRANSFER);
			}
		}
		if (!b.isEmpty()) {
			Txn txn = b.build();
			if (ledger.apply(txn).ok()) moved += total(txn);
		}
		return moved;
	}

	/**
	 * Adds only positive deltas, that is, the credited quantities, as the number of items moved.
	 */
	private static long total(Txn txn) {
		long n = 0;
		for (Posting p : txn.postings()) if (p.delta() > 0) n += p.delta();
		return n;
	}

	private static @Nullable ReasonCode toggleFavourite(NortefenServer s, ServerPlayer p, int netId) {
		ItemKey key = s.keys().key(netId);
		if (key == null) return ReasonCode.UNKNOWN_ENTRY;
		Prefs before = NortefenAttachments.prefs(p);
		Prefs after = before.toggleFavourite(BuiltInRegistries.ITEM.getKey(key.item().value()));
		// The same unchanged-instance check as in cycleRule reports NO_ROOM.
		if (after == before) return ReasonCode.NO_ROOM;
		return setPrefs(s, p, after);
	}

	// ---- takes ----------------------------------------------------------------------

	/** Take onto the cursor; the taken items sit in the cursor escrow. */
	private static @Nullable ReasonCode take(NortefenServer s, ServerPlayer p, CofferMenu m, int netId, Take mode) {
		ReasonCode refused = mayTake(s, p, m);
		if (refused != null) return refused;
		ItemKey key = s.keys().key(netId);
		if (key == null) return ReasonCode.UNKNOWN_ENTRY;
		Ledger ledger = s.store().ledger();
		Account from = account(p, m);
		Account esc = escrow(p, m);
		ItemStack carried = m.getCarried();
		// The cursor may hold only the same item key; a different item blocks the take.
		if (!carried.isEmpty() && !key.matches(carried)) return ReasonCode.NO_ROOM;
		int max = key.maxStackSize();
		// Free space on the cursor: a maximum of 64 with 40 carried leaves 24.
		int room = max - carried.getCount();
		if (room <= 0) return ReasonCode.NO_ROOM;
		long have = ledger.balance(from, netId);
		if (have <= 0) return ReasonCode.INSUFFICIENT;
		int want = switch (mode) {
			case STACK -> room;
			case ONE -> 1;
			// HALF uses the maximum stack size, not the balance: 64 gives 32, 16 gives 8, and 1
			// gives 1.
			case HALF -> Math.max(1, (max + 1) / 2);
		};
		// Example: HALF with a maximum of 64, 40 carried and a balance of 10 gives want 32, room
		// 24, and n = 10.
		int n = (int) Math.min(Math.min(want, room), have);
		// The items go into the cursor escrow, not to the player, until they are deposited,
		// returned or reconciled.
		Outcome o = ledger.apply(Txn.move(Cause.ESCROW_OUT, from, esc, netId, n));
		if (!o.ok()) return o.refused();
		try {
			m.setCarried(carried.isEmpty() ? key.toStack(n) : carried.copyWithCount(carried.getCount() + n));
			return null;
		} catch (RuntimeException e) {
			// If changing the cursor throws, the escrow move is reversed so the ledger matches the
			// unchanged cursor.
			compensate(s, Txn.move(Cause.ESCROW_BACK, esc, from, netId, n), e);
			return ReasonCode.INTERNAL_ERROR;
		}
	}

	/** Take one stack into the inventory, or into one hotbar slot when hotbar >= 0. */
	private static @Nullable ReasonCode takeToInventory(NortefenServer s, ServerPlayer p, CofferMenu m, int netId,
			int hotbar) {
		ReasonCode refused = mayTake(s, p, m);
		if (refused != null) return refused;
		ItemKey key = s.keys().key(netId);
		if (key == null) return ReasonCode.UNKNOWN_ENTRY;
		Ledger ledger = s.store().ledger();
		Account from = account(p, m);
		long have = ledger.balance(from, netId);
		if (have <= 0) return ReasonCode.INSUFFICIENT;
		// Takes at most one maximum stack from the balance.
		int n = (int) Math.min(key.maxStackSize(), have);
		Inventory inv = p.getInventory();
		Inventories.Plan plan;
		if (hotbar >= 0) {
			ItemStack held = inv.getItem(hotbar);
			if (!held.isEmpty() && !key.matches(held)) return ReasonCode.NO_ROOM;
			// For a hotbar target only that slot counts: a maximum of 64 with 50 held allows 14,
			// further bounded by n.
			int put = Math.min(n,
					held.isEmpty() ? key.maxStackSize() : Math.max(0, key.maxStackSize() - held.getCount()));
			// The plan is built by hand for the single slot; when put is 0 its list is empty and
			// the placed check below rejects it.
			plan = new Inventories.Plan(key, put > 0 ? List.of(new int[]{hotbar, put}) : List.of(), put);
		} else {
			plan = Inventories.plan(inv, key, n, slot -> true);
		}
		// Nothing fits, so the ledger is not touched.
		if (plan.placed() <= 0) return ReasonCode.NO_ROOM;
		// The ledger moves only the count the plan will place, into the player's inventory
		// account.
		Outcome o = ledger.apply(Txn.move(Cause.WITHDRAW, from, Account.inventory(p.getUUID()), netId, plan.placed()));
		if (!o.ok()) return o.refused();
		try {
			plan.apply(inv);
			return null;
		} catch (RuntimeException e) {
			// A failed placement is reversed by depositing the same count back from the inventory
			// account.
			compensate(s, Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), from, netId, plan.placed()), e);
			return ReasonCode.INTERNAL_ERROR;
		}
	}

	// ---- deposits and disposal ------------------------------------------------------

	private static @Nullable ReasonCode depositCursor(NortefenServer s, ServerPlayer p, CofferMenu m, boolean all) {
		if (!mayDeposit(s, p)) return ReasonCode.NOT_ALLOWED;
		ItemStack c = m.getCarried();
		// An empty cursor counts as success with no ledger change.
		if (c.isEmpty()) return null;
		ItemKey key = ItemKey.of(c);
		OptionalInt id = s.keys().idFor(key);
		// An item key that gets no id cannot be stored in the ledger.
		if (id.isEmpty()) return ReasonCode.NOT_PERSISTABLE;
		Ledger ledger = s.store().ledger();
		Account to = account(p, m);
		int n = all ? c.getCount() : 1;
		// Consume this key from every cursor escrow the player may hold.
		Txn.Builder b = Txn.builder(Cause.DEPOSIT);
		// Escrow is drawn first, in cursorEscrows order, and the rest comes from the inventory
		// account. Example: depositing all 20 with 5 in the shared escrow and 0 in the personal
		// escrow books 5 from escrow and 15 from inventory, all into the open account.
		int left = n;
		for (Account esc : cursorEscrows(p)) {
			int fromEscrow = (int) Math.min(left, ledger.balance(esc, id.getAsInt()));
			if (fromEscrow <= 0) continue;
			b.move(esc, to, id.getAsInt(), fromEscrow);
			left -= fromEscrow;
		}
		if (left > 0) b.move(Account.inventory(p.getUUID()), to, id.getAsInt(), left);
		// One transaction, so the escrow and inventory legs succeed or fail together.
		Outcome o = ledger.apply(b.build());
		if (!o.ok()) return o.refused();
		// The cursor shrinks only after the ledger has accepted the deposit.
		ItemStack rest = c.copyWithCount(c.getCount() - n);
		m.setCarried(rest.isEmpty() ? ItemStack.EMPTY : rest);
		return null;
	}

	/**
	 * Deposit the general storage area (9..35) in one atomic transaction.
	 * The hotbar is untouched.
	 */
	private static @Nullable ReasonCode depositInventory(NortefenServer s, ServerPlayer p,
			CofferMenu m, Set<Integer> skip) {
		if (!mayDeposit(s, p)) return ReasonCode.NOT_ALLOWED;
		Inventory inv = p.getInventory();
		Account to = account(p, m);
		Txn.Builder b = Txn.builder(Cause.DEPOSIT);
		List<Integer> cleared = new ArrayList<>();
		Prefs prefs = NortefenAttachments.prefs(p);
		// Slots 9 up to MAIN_SLOTS - 1 are scanned; hotbar slots 0 to 8 are never included.
		for (int slot = 9; slot < Inventories.MAIN_SLOTS; slot++) {
			// Slots the client asked to leave alone.
			if (skip.contains(slot)) continue;
			ItemStack st = inv.getItem(slot);
			if (st.isEmpty()) continue;
			// Favourites are kept, not deposited.
			if (prefs.isFavourite(BuiltInRegistries.ITEM.getKey(st.getItem()))) continue;
			OptionalInt id = s.keys().idFor(ItemKey.of(st));
			if (id.isEmpty()) continue;   // non-persistable: stays put
			// Each chosen slot deposits its whole stack.
			b.move(Account.inventory(p.getUUID()), to, id.getAsInt(), st.getCount());
			cleared.add(slot);
		}
		// Nothing eligible is treated as success.
		if (b.isEmpty()) return null;
		Outcome o = s.store().ledger().apply(b.build());
		if (!o.ok()) return o.refused();
		// Slots are cleared only after the ledger accepts the whole transaction; a refusal leaves
		// every slot as it was.
		for (int slot : cleared) inv.setItem(slot, ItemStack.EMPTY);
		inv.setChanged();
		return null;
	}

	/**
	 * Shift+click move of one player-inventory slot into the active account.
	 */
	public static void depositSlot(ServerPlayer p, CofferMenu m, Slot slot) {
		NortefenServer s = server(p);
		// Silently ignored under the same server and handshake conditions as act.
		if (s == null || !s.handshakes().said(p)) return;
		if (!mayDeposit(s, p)) {
			// Uses seq -1 because this path does not come from an Act payload carrying a sequence
			// number.
			Net.send(p, new Payloads.ActFail(-1, ReasonCode.NOT_ALLOWED.name()));
			return;
		}
		ItemStack st = slot.getItem();
		if (st.isEmpty()) return;
		OptionalInt id = s.keys().idFor(ItemKey.of(st));
		if (id.isEmpty()) {
			Net.send(p, new Payloads.ActFail(-1, ReasonCode.NOT_PERSISTABLE.name()));
			return;
		}
		Outcome o = s.store().ledger().apply(Txn.move(Cause.DEPOSIT,
				Account.inventory(p.getUUID()), account(p, m), id.getAsInt(), st.getCount()));
		if (!o.ok()) {
			Net.send(p, new Payloads.ActFail(-1, o.refused().name()));
			return;
		}
		// The slot is emptied only after the ledger accepted the deposit.
		slot.set(ItemStack.EMPTY);
	}

	/**
	 * The cursor escrow follows what the cursor really holds: whatever the
	 * carried stack does not cover is booked to the inventory.
	 */
	public static void reconcileEscrow(ServerPlayer p, CofferMenu m) {
		NortefenServer s = server(p);
		if (s == null) return;
		Ledger ledger = s.store().ledger();
		ItemStack c = m.getCarried();
		OptionalInt held = c.isEmpty()
				? OptionalInt.empty() : s.keys().existing(ItemKey.of(c));
		// room is the carried count, spent across both escrows so that the cursor covers no more
		// than it holds.
		long room = c.getCount();
		// Reconcile every cursor escrow; the carried stack covers at most its
		// own count across all of them.
		for (Account esc : cursorEscrows(p)) {
			for (Map.Entry<Integer, Long> e : Map.copyOf(ledger.balances(esc)).entrySet()) {
				// Only the carried id is covered, up to the remaining room; every other id is
				// booked away in full. Example: 10 carried of id 7, shared escrow 6 and personal
				// escrow 8 of id 7 keep 6 and 4, and 4 goes to the inventory account.
				long allowed = held.isPresent() && held.getAsInt() == e.getKey()
						? Math.min(e.getValue(), room) : 0;
				room -= allowed;
				long gone = e.getValue() - allowed;
				if (gone > 0) {
					// The uncovered part is treated as having left the cursor into the player's
					// possession.
					ledger.record(Txn.move(Cause.ESCROW_TAKEN, esc,
							Account.inventory(p.getUUID()), e.getKey(), gone));
				}
			}
		}
	}

	// ---- session boundaries ---------------------------------------------------------

	/**
	 * Return the cursor escrow to its own account.
	 * Returns are not deposits: they never check permissions or prefs.
	 */
	public static void returnCursorEscrow(ServerPlayer p, AbstractContainerMenu m) {
		NortefenServer s = server(p);
		if (s == null) return;
		ItemStack c = m.getCarried();
		if (c.isEmpty()) return;
		OptionalInt id = s.keys().existing(ItemKey.of(c));
		// Without an existing id there can be no escrow balance to return.
		if (id.isEmpty()) return;
		Ledger ledger = s.store().ledger();
		int returned = 0;
		for (Account esc : cursorEscrows(p)) {   // each stack to its own account
			long e = ledger.balance(esc, id.getAsInt());
			// The return is capped by what the cursor still holds: 12 carried with shared escrow 5
			// and personal escrow 10 returns 5 and then 7.
			int n = (int) Math.min(e, c.getCount() - returned);
			if (n <= 0) continue;
			// Only successful records count toward the amount removed from the cursor.
			if (ledger.record(Txn.move(Cause.ESCROW_BACK, esc, esc.returnTo(),
					id.getAsInt(), n)).ok()) returned += n;
		}
		if (returned > 0) {
			ItemStack rest = c.copyWithCount(c.getCount() - returned);
			// What stays on the cursor after the returns is the player's own stack.
			m.setCarried(rest.isEmpty() ? ItemStack.EMPTY : rest);
		}
	}

	/**
	 * Menu close: the cursor escrow returns to its account, and the rest of
	 * the cursor is stowed in the inventory or deposited to the personal
	 * account.
	 */
	public static void closeCursor(ServerPlayer p, AbstractContainerMenu m) {
		returnCursorEscrow(p, m);
		// The remainder after the escrow return is stowed, and anything that cannot be placed goes
		// back onto the cursor.
		stowOwn(p, m.getCarried(), m::setCarried);
	}

	/**
	 * Before a save: return the cursor escrow, then stow the cursor and the
	 * crafting grids (the open crafting table and the inventory grid).
	 */
	public static void closeForSave(ServerPlayer p) {
		// Fenced players are skipped entirely.
		if (NortefenApi.isFenced(p)) return;
		// Cursor escrow exists only while a coffer menu is open, so it is returned only then; the
		// cursor itself is stowed for any menu.
		if (p.containerMenu instanceof CofferMenu m) returnCursorEscrow(p, m);
		stowOwn(p, p.containerMenu.getCarried(), p.containerMenu::setCarried);
		NortefenServer s = server(p);
		if (p.containerMenu instanceof CraftingMenu crafting) {
			// craftLink handles the grid escrow before stowGrid empties whatever is still in the
			// slots.
			if (s != null) s.craftLink().returnGrid(p,
					(CraftingContainer) crafting.getInputGridSlots().getFirst().container);
			// Slots 1 to 9 are the crafting table inputs; slot 0 is the result. The inventory grid
			// below uses slots 1 to 4.
			stowGrid(p, crafting, 1, 9);
		}
		if (s != null) s.craftLink().returnGrid(p,
				(CraftingContainer) p.inventoryMenu.getInputGridSlots().getFirst().container);
		stowGrid(p, p.inventoryMenu, 1, 4);
	}

	private static void stowGrid(ServerPlayer p, AbstractContainerMenu menu, int first, int last) {
		// The slot count bound keeps the loop inside the menu's slots.
		for (int i = first; i <= last && i < menu.slots.size(); i++) {
			Slot slot = menu.getSlot(i);
			ItemStack st = slot.getItem();
			if (st.isEmpty()) continue;
			ItemStack copy = st.copy();
			// Clear before stowing so a mid-way failure cannot duplicate.
			slot.set(ItemStack.EMPTY);
			// Whatever cannot be placed goes back into the same slot.
			stowOwn(p, copy, slot::set);
		}
	}

	/** Stow into the inventory, then the personal account; hand back what is left. */
	private static void stowOwn(ServerPlayer p, ItemStack own, Sink leftover) {
		if (own.isEmpty()) return;
		ItemKey key = ItemKey.of(own);
		// Fills the inventory first, using any slot.
		Inventories.Plan plan = Inventories.plan(p.getInventory(), key, own.getCount(), slot -> true);
		plan.apply(p.getInventory());
		int rest = own.getCount() - plan.placed();
		if (rest > 0) {
			NortefenServer s = server(p);
			// With no server or no id, the remainder cannot be banked and is handed back.
			OptionalInt id = s == null
					? OptionalInt.empty() : s.keys().idFor(key);
			// The unplaced part is booked from the inventory account to the personal account; only
			// a successful record clears it.
			if (id.isPresent() && s.store().ledger().record(Txn.move(Cause.DEPOSIT,
					Account.inventory(p.getUUID()), Account.personal(p.getUUID()),
					id.getAsInt(), rest)).ok()) {
				rest = 0;
			}
		}
		// The sink receives an empty stack when everything was placed or banked.
		leftover.put(rest > 0 ? own.copyWithCount(rest) : ItemStack.EMPTY);
	}

	/**
	 * The player's own items still held on the cursor and in the crafting
	 * grids, beyond what the cursor and grid escrows cover. Computed from
	 * live state.
	 */
	public static List<LogRecord.AnnexEntry> annex(NortefenServer s, ServerPlayer p) {
		// Fenced players report nothing.
		if (NortefenApi.isFenced(p)) return List.of();
		List<LogRecord.AnnexEntry> out = new ArrayList<>();
		Ledger ledger = s.store().ledger();
		AbstractContainerMenu open = p.containerMenu;
		ItemStack c = open.getCarried();
		if (!c.isEmpty()) {
			OptionalInt id = s.keys().idFor(ItemKey.of(c));
			if (id.isPresent()) {
				long escrowed = 0;
				for (Account esc : cursorEscrows(p)) escrowed += ledger.balance(esc, id.getAsInt());
				// The escrow covers at most the carried count: 20 carried with 5 escrowed gives 15
				// own, and with 25 escrowed gives 0.
				long own = c.getCount() - Math.min(escrowed, c.getCount());
				if (own > 0) out.add(new LogRecord.AnnexEntry(
						Account.personal(p.getUUID()), id.getAsInt(), own));
			}
		}
		// The grid escrow of both accounts is read wholesale and consumed
		// stack by stack.
		Map<Integer, Long> gridEscrow = new HashMap<>();
		// Grid escrow from both kinds is summed per id, because the slots do not record which
		// account an item came from.
		for (Account.Kind source : List.of(Account.Kind.PERSONAL, Account.Kind.SHARED)) {
			ledger.balances(Account.escrow(p.getUUID(), "grid", source))
					.forEach((k, v) -> gridEscrow.merge(k, v, Long::sum));
		}
		if (open instanceof CraftingMenu crafting) {
			// The crafting table grid consumes the escrow before the inventory grid does.
			gridAnnex(s, p, crafting, 1, 9, gridEscrow, out);
		}
		gridAnnex(s, p, p.inventoryMenu, 1, 4, gridEscrow, out);
		return out;
	}

	/** Grid escrow first; whatever exceeds it is the player's own. */
	private static void gridAnnex(NortefenServer s, ServerPlayer p, AbstractContainerMenu menu,
			int first, int last, Map<Integer, Long> gridEscrow, List<LogRecord.AnnexEntry> out) {
		for (int i = first; i <= last && i < menu.slots.size(); i++) {
			ItemStack st = menu.getSlot(i).getItem();
			if (st.isEmpty()) continue;
			OptionalInt id = s.keys().idFor(ItemKey.of(st));
			if (id.isEmpty()) continue;
			// Example: a slot of 10 with 6 escrowed gives 6 from the bank and 4 own, leaving 0
			// escrow for later slots.
			long bank = Math.min(gridEscrow.getOrDefault(id.getAsInt(), 0L), st.getCount());
			// Reducing the shared map ensures each escrowed item covers only one slot across both
			// grids.
			if (bank > 0) gridEscrow.merge(id.getAsInt(), -bank, Long::sum);
			long own = st.getCount() - bank;
			if (own > 0) out.add(new LogRecord.AnnexEntry(
					Account.personal(p.getUUID()), id.getAsInt(), own));
		}
	}

	/** Journal the compensating record even when it fails. */
	private static void compensate(NortefenServer s, Txn back, RuntimeException cause) {
		// The outcome is journaled together with the original error whether or not the reverse
		// booking succeeded.
		Outcome o = s.store().ledger().record(back);
		s.journal().emit("txn.compensated", l -> l
				.str("cause", back.cause().name()).bool("ok", o.ok())
				.str("error", cause.toString()));
		Nortefen.LOGGER.error("Nortefen compensated a failed move", cause);
	}
}
