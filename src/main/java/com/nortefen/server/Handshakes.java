package com.nortefen.server;

import com.nortefen.api.NortefenApi;
import com.nortefen.net.Net;
import com.nortefen.net.Payloads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which players announced a client, which protocol it spoke, whether the identity check passed, and
 * which slots their client reported as locked by Inventory Profiles Next.
 */
public final class Handshakes {

    /**
     * A hello with a protocol other than {@link Payloads#PROTOCOL} is still stored, but said then
     * reports false.
     */
    public record Client(int protocol, String modVersion, boolean ipnLoaded, boolean ipnAutoRefill,
            boolean identityVerified) {
    }

    private final Map<UUID, Client> clients = new HashMap<>();
    private final Map<UUID, Set<Integer>> ipnLocks = new HashMap<>();

    void hello(ServerPlayer p, Payloads.Hello hello, String modVersion, boolean identityVerified) {
        clients.put(p.getUUID(), new Client(hello.protocol(), hello.modVersion(),
                hello.ipnLoaded(), hello.ipnAutoRefill(), identityVerified));
        // The reply always carries PROTOCOL, whatever the client announced.
        Net.send(p, new Payloads.Welcome(Payloads.PROTOCOL, modVersion, identityVerified));
    }

    /**
     * Whether this player's client said hello on {@link Payloads#PROTOCOL} and the player is not
     * fenced.
     */
    public boolean said(ServerPlayer p) {
        Client c = clients.get(p.getUUID());
        // Fencing is checked on every call, so a fenced player drops out of all linked behaviour
        // without forgetting state.
        return c != null && c.protocol() == Payloads.PROTOCOL && !NortefenApi.isFenced(p);
    }

    /**
     * The slots this player's client last reported as locked, or an empty set.
     */
    public Set<Integer> ipnLocked(ServerPlayer p) {
        return ipnLocks.getOrDefault(p.getUUID(), Set.of());
    }

    /**
     * Stores the reported locked slots, only for a player whose client said hello.
     */
    public void ipnLocks(ServerPlayer p, List<Integer> slots) {
        // Reports from a player who has not said hello are dropped, not queued.
        if (said(p)) {
            ipnLocks.put(p.getUUID(), Set.copyOf(slots));
        }
    }

    /**
     * Null when the player never said hello.
     */
    public Client client(ServerPlayer p) {
        return clients.get(p.getUUID());
    }

    /** Forget a departing player's state. */
    void forget(UUID player) {
        clients.remove(player);
        ipnLocks.remove(player);
    }

    /**
     * Whether the identity check passed when this player's client said hello.
     */
    public boolean verified(ServerPlayer p) {
        Client c = clients.get(p.getUUID());
        return c != null && c.identityVerified();
    }

    /**
     * True for the singleplayer host, on servers without authentication, and for players whose UUID
     * is not a name-derived (version 3) one.
     */
    static boolean checkVerified(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // The singleplayer host passes whatever its UUID is.
        if (server.isSingleplayerOwner(p.nameAndId())) {
            return true;
        }
        // With authentication on, a version 3 UUID is name-derived and fails the check; any other
        // version passes.
        return !server.usesAuthentication() || p.getUUID().version() != 3;
    }
}
