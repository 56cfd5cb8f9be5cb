package com.nortefen.api;

import com.nortefen.Nortefen;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.server.NortefenServer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * The server-side Nortefen integration surface. Two integration points:
 * <ol>
 *   <li><b>Fences</b> — tell Nortefen which players it must stay out of.</li>
 *   <li><b>Base counts</b> — see {@link #baseCounts}.</li>
 * </ol>
 */
public final class NortefenApi {

    /** Bumped when the entrypoint contract changes. */
    public static final int VERSION = 2;

    /** CopyOnWriteArrayList: registering a fence never disturbs an in-flight {@link #isFenced} evaluation. */
    private static final List<Predicate<ServerPlayer>> FENCES = new CopyOnWriteArrayList<>();

    private NortefenApi() {}

    /**
     * Registers a fence. Return {@code true} while the player is in <b>your</b> zone.
     * A fence that throws is treated as fencing that player and is logged.
     */
    public static void addFence(Predicate<ServerPlayer> fence) {
        FENCES.add(Objects.requireNonNull(fence, "fence"));
    }

    /** Evaluates every fence. A throwing fence fails closed (player treated as fenced), logged. */
    public static boolean isFenced(ServerPlayer player) {
        for (Predicate<ServerPlayer> f : FENCES) {
            try {
                // The first fence returning true ends the loop; later fences are not evaluated.
                if (f.test(player)) return true;
            } catch (RuntimeException e) {
                Nortefen.LOGGER.error("A Nortefen fence threw for {}; treating them as fenced", player.getPlainTextName(), e);
                // Fail closed: a throwing fence counts as fencing the player, so Nortefen stays out
                // rather than acting inside another mod's zone.
                return true;
            }
        }
        return false;
    }

    /** How many fences are registered. */
    public static int fenceCount() { return FENCES.size(); }

    /**
     * Base-account counts: the player's <b>personal</b> balance per item, plus the
     * shared balance when the player may withdraw from the shared account. A fenced
     * player, or a server without Nortefen running, gets an empty map; an item Nortefen
     * doesn't know maps to {@code 0}.
     *
     * <p>Server thread only.
     */
    public static Map<Item, Long> baseCounts(ServerPlayer player, Collection<Item> items) {
        // The ledger and config are read without locking, so callers on other threads are rejected
        // outright.
        if (!player.level().getServer().isSameThread())
            throw new IllegalStateException("NortefenApi.baseCounts off the server thread");
        NortefenServer s = NortefenServer.of(player.level().getServer());
        // Empty map, not zeros, for a fenced player or a server without Nortefen, so callers can
        // tell "no access" from "none held".
        if (s == null || isFenced(player)) return Map.of();
        Ledger ledger = s.store().ledger();
        Account personal = Account.personal(player.getUUID());
        boolean shared = s.config().mayWithdrawShared(player);
        // LinkedHashMap keeps the result in the caller's item order; a duplicate item keeps one
        // key with its first position.
        Map<Item, Long> out = new LinkedHashMap<>();
        for (Item item : items) {
            OptionalInt id = s.keys().plainId(item);
            long n;
            if (id.isEmpty()) {
                n = 0L; // not a Nortefen item
            } else {
                n = ledger.balance(personal, id.getAsInt());
                // Personal and shared balances are summed, e.g. 40 personal plus 25 shared reports
                // 65.
                if (shared) n += ledger.balance(Account.SHARED, id.getAsInt());
            }
            out.put(item, n);
        }
        return out;
    }
}
