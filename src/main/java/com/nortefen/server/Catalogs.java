package com.nortefen.server;

import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.item.ItemKey;
import com.nortefen.menu.CofferMenu;
import com.nortefen.net.Net;
import com.nortefen.net.Payloads;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Per-player catalog delivery: opening a view queues every item the account holds, and
 *  later ticks re-send the items whose balances changed. A view ships each item's stack
 *  once, in light form (see light()), and spends at most the tick's byte budget; what
 *  doesn't fit waits for a later tick. */
public final class Catalogs {

    /**
     * Per-viewer state for one account: known marks ids whose stack was already shipped, dirty
     * holds ids awaiting a re-send, full holds the initial queue.
     */
    private static final class View {
        final int account;
        final BitSet known = new BitSet();
        final Set<Integer> dirty = new TreeSet<>();
        Deque<Integer> full;
        boolean resetSent;

        View(int account) {
            this.account = account;
        }
    }

    /** Per-view budget of encoded stack bytes per tick. */
    static final int BYTES_PER_TICK = 256 * 1024;
    /** Ceiling on a body's encoded size and on a catalog packet's entries; bigger bodies are sent light. */
    static final int MAX_BODY_BYTES = 512 * 1024;
    /** Components light() resets to the prototype: container contents, books, block and entity data, bees. */
    static final List<DataComponentType<?>> HEAVY = List.of(
            DataComponents.CONTAINER,
            DataComponents.BUNDLE_CONTENTS,
            DataComponents.WRITTEN_BOOK_CONTENT,
            DataComponents.WRITABLE_BOOK_CONTENT,
            DataComponents.BLOCK_ENTITY_DATA,
            DataComponents.ENTITY_DATA,
            DataComponents.BEES);

    private final MinecraftServer server;
    private final Ledger ledger;
    private final KeyRegistry keys;

    /** viewer → account → view state. */
    private final Map<UUID, Map<Integer, View>> views = new HashMap<>();
    /** account → netId → time in milliseconds of the last change. */
    private final Map<Account, Map<Integer, Long>> changed = new HashMap<>();
    private final IntSupplier bytesPerTick;

    /** The byte budget is read on every flush. */
    Catalogs(MinecraftServer server, Ledger ledger, KeyRegistry keys,
             IntSupplier bytesPerTick) {
        this.server = server;
        this.ledger = ledger;
        this.keys = keys;
        this.bytesPerTick = bytesPerTick;
    }

    /** Subscribe a viewer and queue a full send of the account's items. */
    public void open(ServerPlayer p, int account) {
        Map<Integer, View> mine = views.computeIfAbsent(p.getUUID(), u -> new HashMap<>());
        // Reopening a view that is already open keeps its known and dirty state instead of
        // resending everything.
        if (mine.containsKey(account)) return;
        View v = new View(account);
        // Sorted through a TreeSet, so the initial send goes out in ascending id order.
        v.full = new ArrayDeque<>(new TreeSet<>(ledger.balances(accountOf(p.getUUID(), account)).keySet()));
        mine.put(account, v);
    }

    /** Drop a player's views. */
    public void forget(UUID player) {
        views.remove(player);
    }

    private static Account accountOf(UUID player, int account) {
        // Account number 0 means the shared account; any other value means the viewer's own
        // personal account.
        return account == CofferMenu.SHARED ? Account.SHARED : Account.personal(player);
    }

    /** Per-tick pass: stamp changed ids of shared and personal accounts, mark them dirty in
     *  subscribed views, flush within budget. */
    public void tick(Map<Account, Set<Integer>> touched) {
        if (!touched.isEmpty()) {
            long now = System.currentTimeMillis();
            for (Map.Entry<Account, Set<Integer>> t : touched.entrySet()) {
                // Only shared and personal accounts get change stamps; other kinds are ignored.
                if (t.getKey().kind() == Account.Kind.SHARED || t.getKey().kind() == Account.Kind.PERSONAL) {
                    Map<Integer, Long> times = changed.computeIfAbsent(t.getKey(), a -> new HashMap<>());
                    for (int key : t.getValue()) times.put(key, now);
                }
            }
        }
        if (views.isEmpty()) return;
        for (var e : views.entrySet()) {
            for (View v : e.getValue().values()) {
                Set<Integer> changedKeys = touched.get(accountOf(e.getKey(), v.account));
                if (changedKeys != null) v.dirty.addAll(changedKeys);
            }
        }
        for (var e : views.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Offline viewers keep their dirty sets until they return or are forgotten.
            if (p == null) continue;
            for (View v : e.getValue().values()) flush(p, v);
        }
    }

    /** When the account's record of {@code key} last changed — 0 before any observed change. */
    private long lastChange(Account account, int key) {
        Map<Integer, Long> times = changed.get(account);
        Long t = times == null ? null : times.get(key);
        return t == null ? 0L : t;
    }

    /** The light form of a content item: a copy with every heavy component the stack
     *  customizes taken from the prototype instead. Returns the input unchanged when
     *  nothing was stripped (no copy paid). */
    public static ItemStack light(ItemStack full) {
        // A stack with an empty component patch equals its prototype, so there is nothing to
        // strip.
        if (full.getComponentsPatch().isEmpty()) return full;
        ItemStack light = null;
        for (var type : HEAVY) {
            if (Objects.equals(full.get(type), full.getPrototype().get(type))) continue;
            // The copy is made lazily, only when the first differing heavy component is found.
            if (light == null) light = full.copy();
            resetToPrototype(light, type);
        }
        return light == null ? full : light;
    }

    private static <T> void resetToPrototype(ItemStack stack, DataComponentType<T> type) {
        T def = stack.getPrototype().get(type);
        // When the prototype lacks the component, it is removed rather than set to null.
        if (def != null) stack.set(type, def);
        else stack.remove(type);
    }

    private void flush(ServerPlayer p, View v) {
        // Nothing to send once the reset went out and both queues are empty; the first flush
        // always sends a reset, even when empty.
        if (v.dirty.isEmpty() && (v.full == null || v.full.isEmpty()) && v.resetSent) return;
        Account account = accountOf(p.getUUID(), v.account);
        int spent = 0;
        boolean reset = !v.resetSent;
        List<Payloads.Entry> part = new ArrayList<>();
        int partBytes = 0;
        RegistryFriendlyByteBuf scratch =
                new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        try {
            // Dirty ids are served before the initial full queue, so balance updates are not
            // starved by a large first send.
            Deque<Integer> queue = new ArrayDeque<>(v.dirty);
            v.dirty.clear();
            int budget = bytesPerTick.getAsInt();
            // The budget may be overshot by one entry, since the check happens before each entry's
            // size is known.
            while (spent < budget) {
                Integer id = !queue.isEmpty() ? queue.poll()
                        : (v.full != null && !v.full.isEmpty()) ? v.full.poll() : null;
                if (id == null) break;
                ItemKey key = keys.key(id);
                if (key == null) continue;
                ItemStack item = ItemStack.EMPTY;
                boolean heavy = false;
                // Ids whose stack was already shipped get EMPTY, so repeats carry only balance and
                // time.
                if (!v.known.get(id)) {
                    ItemStack full = key.toStack(1);
                    item = light(full);
                    heavy = item != full;
                }
                Payloads.Entry entry = new Payloads.Entry(id, item, heavy, ledger.balance(account, id),
                        lastChange(account, id));
                // Size estimate: the encoded stack plus a fixed 24 bytes for the rest of the entry.
                scratch.clear();
                ItemStack.OPTIONAL_STREAM_CODEC.encode(scratch, item);
                int size = scratch.readableBytes() + 24;
                // The part is split before it would exceed MAX_BODY_BYTES; a single oversized
                // entry still goes alone in a non-empty check.
                if (!part.isEmpty() && partBytes + size > MAX_BODY_BYTES) {
                    send(p, v, reset, part);
                    // Only the first packet of a flush carries the reset flag.
                    reset = false;
                    part = new ArrayList<>();
                    partBytes = 0;
                }
                v.known.set(id);
                part.add(entry);
                partBytes += size;
                spent += size;
            }
            // Unserved full-queue ids stay in v.full; only the dirty remainder is returned here.
            v.dirty.addAll(queue); // overflow waits for a later pass
            if (!part.isEmpty() || reset) send(p, v, reset, part);
        } finally {
            scratch.release();
        }
    }

    private static void send(ServerPlayer p, View v, boolean reset, List<Payloads.Entry> part) {
        Net.send(p, new Payloads.Catalog(v.account, reset, System.currentTimeMillis(), part));
        v.resetSent = true;
    }

    /** Full bodies for requested items that one of the player's views has already been sent;
     *  other ids are skipped, and bodies over MAX_BODY_BYTES are sent light. */
    public void bodies(ServerPlayer p, List<Integer> netIds) {
        Map<Integer, View> mine = views.get(p.getUUID());
        if (mine == null) return;
        RegistryFriendlyByteBuf scratch =
                new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        try {
            for (int id : netIds) {
                boolean known = false;
                // A body is served if any of the player's views has already been sent this id.
                for (View v : mine.values()) known |= v.known.get(id);
                ItemKey key = known ? keys.key(id) : null;
                if (key == null) continue;
                ItemStack full = key.toStack(1);
                scratch.clear();
                ItemStack.OPTIONAL_STREAM_CODEC.encode(scratch, full);
                // Oversized bodies are sent light and flagged, so the client can tell it got a
                // reduced stack.
                boolean tooBig = scratch.readableBytes() > MAX_BODY_BYTES;
                Net.send(p, new Payloads.Body(id, tooBig ? light(full) : full, tooBig));
            }
        } finally {
            scratch.release();
        }
    }
}
