package com.nortefen.server;

import com.nortefen.Nortefen;
import com.nortefen.NortefenAttachments;
import com.nortefen.api.NortefenApi;
import com.nortefen.core.ReasonCode;
import com.nortefen.core.commit.CommitResult;
import com.nortefen.core.commit.LogRecord;
import com.nortefen.core.commit.NioDisk;
import com.nortefen.core.commit.PlayerSave;
import com.nortefen.core.commit.Store;
import com.nortefen.journal.NdjsonJournal;
import com.nortefen.menu.CofferMenu;
import com.nortefen.net.Net;
import com.nortefen.net.Payloads;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * The server's single Nortefen core: store, key registry, per-player sessions and the vanilla
 * seams. A server has one world, so there is one.
 */
public final class NortefenServer {

    /**
     * Volatile because stop and of may run on threads other than the one that started the core.
     */
    private static volatile @Nullable NortefenServer current;

    private final MinecraftServer server;
    private final Store store;
    private final ExecutorService snapshots;
    private final NdjsonJournal journal;
    private final KeyRegistry keys;
    private final Catalogs catalogs;
    private final Handshakes handshakes = new Handshakes();
    private final CraftLink craftLink;
    private final Refill refill;
    private NortefenConfig.Loaded config; // the settings and, if the file would not parse, why not
    /** True while a save-all round is in progress. */
    private boolean inSaveAll;
    /** Who has already been committed during the current round, so a player is not serialised
     *  again when their own save callback follows. */
    private final Set<UUID> committedThisRound = new HashSet<>();

    /** Ticks between automatic forwards (five seconds). */
    private static final int AUTO_FORWARD_PERIOD = 100;

    /** How long server stop waits for a running snapshot. */
    private static final long STOP_WAIT_MILLIS = 30_000;

    private NortefenServer(MinecraftServer server, Store store,
            ExecutorService snapshots, NdjsonJournal journal) {
        this.server = server;
        this.store = store;
        this.snapshots = snapshots;
        this.journal = journal;
        this.keys = new KeyRegistry(store.ledger(), server.registryAccess());
        // The budget is a supplier so a reload or set takes effect on the next catalog tick
        // without rebuilding Catalogs.
        this.catalogs = new Catalogs(server, store.ledger(), keys, () -> config().catalogBytesPerTick());
        this.craftLink = new CraftLink(this);
        this.refill = new Refill(this);
        // Loaded after the helpers are built; the catalog supplier above is not invoked during
        // construction, so a null config is never read.
        this.config = NortefenConfig.load(server, journal);
        // Keys whose items no longer decode are reported once at startup.
        if (!keys.opaque().isEmpty()) {
            journal.emit("keys.undecodable", l -> l.num("count", keys.opaque().size())
                    .strings("ids", keys.opaque().stream().map(String::valueOf).toList()));
        }
        // Start from a clean baseline so the first tick does not treat loading as changes.
        store.ledger().drainTouched();
    }

    /** Open the store in the world directory and take over as the server's Nortefen core. */
    public static void start(MinecraftServer server) {
        NdjsonJournal journal = new NdjsonJournal(server.getServerDirectory(), "server",
                server::getTickCount, () -> "-");
        var snapshots = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Nortefen snapshot");
            // Daemon so a stuck snapshot cannot keep the JVM alive; stop waits a bounded time for
            // it instead.
            t.setDaemon(true);
            return t;
        });
        Store store;
        try {
            store = Store.open(new NioDisk(server.getWorldPath(LevelResource.ROOT)),
                    SharedConstants.getCurrentVersion().dataVersion().version(), snapshots);
        } catch (IOException e) {
            journal.emit("store.open_failed", l -> l.str("error", e.toString()));
            // On failure the journal and executor are released here, since no core is installed
            // for stop to clean up.
            journal.close();
            snapshots.shutdown();
            throw new UncheckedIOException("Nortefen could not open its store; the world is untouched", e);
        }
        var r = store.report();
        journal.emit("store.recovered", l -> l
                .num("gen", r.gen()).num("snapshotGen", r.snapshotGen())
                .num("segments", r.segments()).num("replayed", r.replayed())
                .num("truncatedBytes", r.truncatedBytes())
                .num("rolledForward", r.rolledForward().size())
                .num("refused", r.refused().size())
                .num("strayTemps", r.strayTemps())
                .num("escrowReturned", r.escrowReturned())
                .num("annexCredited", r.annexCredited())
                .strings("problems", r.problems()));
        if (r.degraded()) Nortefen.LOGGER.warn("Nortefen store is read-only: {}", r.problems());
        // An owner is fenced when they are online and the API has fenced them.
        store.ledger().setFence(owner ->
                server.getPlayerList() != null
                        && server.getPlayerList().getPlayer(owner) instanceof ServerPlayer online
                        && NortefenApi.isFenced(online));
        current = new NortefenServer(server, store, snapshots, journal);
    }

    /** Wait for a running snapshot, stop the snapshot thread and close the journal. */
    public static void stop(MinecraftServer server) {
        NortefenServer s = current;
        // Ignores a stop for a different server instance, so a late stop cannot tear down a newer
        // core.
        if (s == null || s.server != server) return;
        if (!s.store.awaitCompaction(STOP_WAIT_MILLIS))
            s.journal.emit("store.snapshot_unfinished", l -> l.num("gen", s.store.lastGen()));
        s.snapshots.shutdown();
        s.journal.close();
        current = null;
    }

    /** The running core of {@code server}, or null between start and stop. */
    public static @Nullable NortefenServer of(MinecraftServer server) {
        NortefenServer s = current;
        return s != null && s.server == server ? s : null;
    }

    public Store store() { return store; }
    public NdjsonJournal journal() { return journal; }
    public KeyRegistry keys() { return keys; }
    public Handshakes handshakes() { return handshakes; }
    public Catalogs catalogs() { return catalogs; }
    public CraftLink craftLink() { return craftLink; }
    public Refill refill() { return refill; }

    /** The server's settings right now. A record, read per use: there is no second copy to go stale. */
    public NortefenConfig config() { return config.config(); }

    /** Non-null when {@link #config()} is the restrictive fallback because the file would not
     *  parse, and it is the parser's message, shown to whoever may fix it. */
    public @Nullable String configProblem() { return config.problem(); }

    /** Re-read the config file. */
    public void reloadConfig() { config = NortefenConfig.load(server, journal); }

    /** Change one setting: validate, write the file, apply, journal. Throws on a bad key, bad
     *  value or unwritable file, and a failed write changes nothing in memory. */
    public void setConfig(String key, String value) throws IOException {
        /* No read-modify-write atop a file that could not be parsed: the restrictive fallback
           would be written over the admin's settings. */
        if (config.problem() != null)
            throw new IOException("the config file is unreadable; fix or delete it first: "
                    + config.problem());
        // Validate and write before assigning, so a bad value or failed write leaves the in-memory
        // settings as they were.
        NortefenConfig next = config.config().with(key, value);
        NortefenConfig.save(server, next);
        config = new NortefenConfig.Loaded(next, null);
        journal.emit("config.set", l -> l.str("key", key).str("value", value));
    }

    public MinecraftServer server() { return server; }

    /** Per server tick: late installs, magnet, craft-link, refill, auto-forward, catalogs. */
    public void tick() {
        // Retries installs left pending by an earlier commit on every tick until one succeeds.
        if (store.installsPending() && store.retryInstalls())
            journal.emit("commit.installed_late", l -> l.num("gen", store.lastGen()));
        int t = server.getTickCount();
        Magnet.tick(this, t);
        craftLink.tick(t);
        refill.tick();
        // With a period of 100 this runs at ticks 0, 100, 200 and so on; a lagging server
        // stretches the real interval.
        if (t % AUTO_FORWARD_PERIOD == 0) autoForward();
        catalogs.tick(store.ledger().drainTouched());
        journal.flushSoon();
    }

    private void autoForward() {
        for (var p : server.getPlayerList().getPlayers()) {
            // Only players whose client said hello and whose identity is verified, who opted in,
            // and who are within 8 blocks of a coffer.
            if (handshakes.said(p) && handshakes.verified(p)
                    && NortefenAttachments.prefs(p).autoForward()
                    && CraftLink.nearCoffer(p.level(), p.blockPosition(), CraftLink.RADIUS)) {
                long moved = Bank.forward(this, p, false);
                if (moved > 0) journal.emit("forward.auto",
                        l -> l.str("player", p.getUUID().toString()).num("items", moved));
            }
        }
    }

    /** Record and log a session hello, checking identity verification at this point. */
    public void hello(ServerPlayer p, Payloads.Hello hello) {
        boolean verified = Handshakes.checkVerified(p);
        handshakes.hello(p, hello, modVersion(), verified);
        journal.emit("hello", l -> l.str("player", p.getUUID().toString())
                .num("protocol", hello.protocol())
                .str("clientVersion", hello.modVersion())
                .bool("ipn", hello.ipnLoaded())
                .bool("identityVerified", verified));
        // A refused hello is still journalled above, but gets no prefs or messages.
        if (!handshakes.said(p)) return; // the hello was refused
        sendPrefs(p); // stored prefs must reach the client before pickup decisions
        // Tell anyone who may fix it that the config file is damaged.
        if (config.problem() != null && NortefenConfig.mayConfigure(p))
            p.sendSystemMessage(Component.translatable("nortefen.message.config_unreadable",
                    config.problem()));
    }

    /** Drop all per-player state on disconnect. */
    public void left(UUID player) {
        handshakes.forget(player);
        catalogs.forget(player);
        craftLink.forget(player);
        refill.forget(player);
    }

    /** Push a player's stored preferences to their client. */
    public void sendPrefs(ServerPlayer p) {
        Net.send(p, new Payloads.PrefsSync(NortefenAttachments.prefs(p)));
    }

    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer(Nortefen.MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    /** Open the shared coffer at {@code pos} for a player whose client has Nortefen. */
    public void openShared(ServerPlayer p, BlockPos pos) {
        if (!handshakes.said(p)) { // a client without nortefen keeps vanilla hands
            p.sendSystemMessage(Component.translatable("nortefen.message.no_client"));
            return;
        }
        open(p, new CofferMenu.Opening(pos, CofferMenu.SHARED, true), "container.nortefen.shared");
    }

    /** Open the player's own coffer (/nortefen). */
    public void openPersonal(ServerPlayer p) {
        if (!handshakes.said(p)) return;
        // Identity is verified here, at use, and the client is told the reason.
        if (!handshakes.verified(p)) {
            Net.send(p, new Payloads.ActFail(-1, ReasonCode.IDENTITY_UNVERIFIED.name()));
            return;
        }
        // Comparing against the inventory menu means any open container, including a coffer,
        // blocks a second open.
        if (p.containerMenu != p.inventoryMenu) return; // another menu is already open
        open(p, new CofferMenu.Opening(p.blockPosition(), CofferMenu.PERSONAL, false), "container.nortefen.personal");
    }

    private void open(ServerPlayer p, CofferMenu.Opening opening, String title) {
        // A read-only store opens no coffer.
        if (store.degraded()) {
            p.sendSystemMessage(Component.translatable("nortefen.reason.degraded"));
            return;
        }
        p.openMenu(new ExtendedMenuProvider<CofferMenu.Opening>() {
            @Override public CofferMenu.Opening getScreenOpeningData(ServerPlayer player) {
                return opening;
            }
            @Override public Component getDisplayName() {
                return Component.translatable(title);
            }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                return new CofferMenu(id, inv, opening);
            }
        });
        catalogs.open(p, opening.account());
    }

    // Stow the cursor stack and the grids into the bank before the player is saved.
    public void closeForSave(ServerPlayer p) {
        // A failure here must not stop the vanilla save that follows, so it is logged and
        // swallowed.
        try { Bank.closeForSave(p); }
        catch (RuntimeException e) {
            journal.emit("close_for_save.error", l -> l.str("player", p.getUUID().toString()).str("error", e.toString()));
            Nortefen.LOGGER.error("Nortefen could not stow a closing player's cursor and grids", e);
        }
    }

    /** Start a save-all round: commit every online player once, up front. */
    public void beginSaveAll() {
        inSaveAll = true;
        committedThisRound.clear();
        commitAll(null);
    }

    public void endSaveAll() {
        inSaveAll = false;
        committedThisRound.clear();
    }

    /** Save callback for one player: commits every online player together with this one, unless
     *  this round has already committed them. Returns false when vanilla should save the player
     *  itself. */
    public boolean onSave(Player player) {
        if (player instanceof ServerPlayer sp) {
            // Inside a round, a player already committed by beginSaveAll is reported as saved so
            // vanilla does not write them a second time.
            if (inSaveAll && committedThisRound.contains(sp.getUUID())) {
                // Already committed by beginSaveAll().
                return true;
            }
            return commitAll(sp);
        }
        return false;
    }

    private boolean commitAll(@Nullable ServerPlayer forPlayer) {
        // A copy, not the live list; a player who already left the list is added so their save
        // still belongs to this generation.
        List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        // A leaving player is no longer in the list but must still be stamped and saved in this
        // generation.
        if (forPlayer != null && !players.contains(forPlayer)) players.add(forPlayer);
        long gen = store.nextGen();
        List<PlayerSave> saves = new ArrayList<>(players.size());
        List<LogRecord.AnnexEntry> annex = new ArrayList<>();
        try {
            for (ServerPlayer p : players) {
                annex.addAll(Bank.annex(this, p));
                // The generation is stamped on the player before serialising so the file on disk
                // carries it for gate to compare at the next join.
                p.setAttached(NortefenAttachments.GEN, gen);
                saves.add(new PlayerSave(p.getUUID(), PlayerFiles.serialize(p)));
            }
        } catch (Exception e) {
            // Serialisation failed: freeze bank changes and count the round as done.
            if (store.ledger().frozen() == null) store.ledger().freeze(ReasonCode.STORAGE_UNSAFE);
            // Marking everyone committed stops each per-player callback in this round from
            // retrying and freezing again; returning true also keeps vanilla from saving them.
            players.forEach(pl -> committedThisRound.add(pl.getUUID()));
            journal.emit("commit.serialize_failed", l -> l.num("gen", gen).str("error", e.toString()));
            Nortefen.LOGGER.error("Nortefen could not serialise a player for generation {}; bank changes are frozen", gen, e);
            return true;
        }
        CommitResult r = store.commit(saves, annex);
        // Marked unless the save falls back to vanilla, so one round commits at most once per
        // player and a fallback still lets vanilla write each player.
        if (r.status() != CommitResult.Status.VANILLA_FALLBACK) players.forEach(pl -> committedThisRound.add(pl.getUUID()));
        journal.emit("commit", l -> l.num("gen", r.gen()).str("status", r.status().name())
                .num("players", saves.size()).str("error", r.error()));
        if (!r.durable() && r.status() != CommitResult.Status.VANILLA_FALLBACK)
            Nortefen.LOGGER.error("Nortefen commit {} failed ({}); bank changes are frozen until a save succeeds", r.gen(), r.error());
        // Only a vanilla fallback hands the save back to vanilla; a failed durable commit still
        // suppresses it, with bank changes frozen.
        return r.status() != CommitResult.Status.VANILLA_FALLBACK;
    }

    /**
     * The join-time "is it safe to load this player" gate: the generation stamped in the
     * player's file on disk must match the one the store last committed for them.
     *
     * @return a message to disconnect with, null to let the join through
     */
    public @Nullable Component gate(NameAndId who) {
        // The identity is resolved to whose file will actually be loaded, and every check below
        // uses that id.
        UUID file = PlayerFiles.fileOwner(server, who);
        var expected = store.expectedGen(file);
        // Refused by recovery: not safe to load.
        if (store.isRefused(file)) {
            journal.emit("join.refused", l -> l.str("player", file.toString()).str("why", "recovery"));
            return Component.translatable("nortefen.reason.degraded");
        }
        // No committed generation to compare against: let it through.
        if (expected.isEmpty()) return null;
        var found = PlayerFiles.stampOnDisk(server, file);
        // A missing stamp or any mismatch, older or newer, refuses the join; found is journalled
        // as -1 when no stamp exists.
        if (found.isPresent() && found.getAsLong() == expected.getAsLong()) return null;
        journal.emit("join.refused", l -> l.str("player", file.toString()).str("why", "generation")
                .num("expected", expected.getAsLong()).num("found", found.orElse(-1)));
        return Component.translatable("nortefen.reason.degraded");
    }
}
