package com.nortefen.core.commit;

import com.nortefen.core.ReasonCode;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.core.ledger.Outcome;
import com.nortefen.core.ledger.Txn;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Commits ledger generations together with the player files they belong to.
 *
 * <p><b>commit</b> is this sequence, every step force-synced:
 * <ol>
 *   <li>stage each player file next to the live one, under a
 *       generation-specific name ({@link #staged});</li>
 *   <li>force them;</li>
 *   <li>append the pending ledger entries, then the commit record carrying
 *       the hashes, then force the log;</li>
 *   <li><b>only then</b> move the files into place.</li>
 * </ol>
 * Recovery decides which file is right by the committed hash, not by looking
 * at which one is newer, so a crash anywhere leaves something recovery can
 * classify.
 *
 * <p><b>install</b> is per player and may trail the log. A failed move is
 * retried by {@link #retryInstalls()} without a restart.
 *
 * Not thread-safe.
 */
public final class Store {
    public static final int SCHEMA = 1;
    public static final String LEDGER_DIR = "nortefen/ledger";
    public static final String PLAYER_DIR = "players/data";

    /**
     * Group 1 is the player UUID and group 2 is the generation. Recovery deletes every leftover
     * file that matches this pattern.
     */
    static final Pattern STAGED = Pattern.compile(
            "^([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\.dat\\.nortefen-(\\d+)$");
    private static final Pattern SNAPSHOT = Pattern.compile("^snapshot-(\\d+)\\.bin$");
    private static final Pattern LOG = Pattern.compile("^log-(\\d+)\\.bin$");

    /**
     * Compaction is proposed once this many commits have passed since the
     * last snapshot, or once the log reaches {@link #COMPACT_BYTES}.
     */
    static final int COMPACT_EVERY = 64;
    static final long COMPACT_BYTES = 8L * 1024 * 1024;

    private final Disk disk;
    private final int dataVersion;
    private final int compactEvery;
    private final long compactBytes;
    private final Executor background;

    private final Ledger ledger = new Ledger();

    /** Last committed generation and hash per player. */
    private final Map<UUID, PlayerCommit> players = new TreeMap<>();
    private final Set<UUID> pendingInstall = new TreeSet<>();
    private final Set<UUID> refused = new TreeSet<>();
    private final List<String> problems = new ArrayList<>();
    private List<LogRecord.AnnexEntry> lastAnnex = List.of();

    /**
     * This is also the base gen for the next segment roll. nextGen is always lastGen plus one.
     */
    private long lastGen;      // restored or last committed
    private long snapshotGen;  // what the newest snapshot contains
    /** Base gen of every segment in the current log chain, oldest first. */
    private final List<Long> segments = new ArrayList<>();
    private String logPath = log(0);
    private long committedSize; // committed length of the live segment
    /** Bytes of every segment in {@link #segments} except the live one. */
    private long olderSegmentBytes;
    /** committedSize diverged from the real file: the next append must truncate first. */
    private boolean logDirty;
    private boolean logUsable = true;
    private int commitsSinceSnapshot;

    /** The in-flight snapshot write, or null. At most one ever exists. */
    private @Nullable CompletableFuture<Void> compaction;
    private long compactionGen;
    private @Nullable String compactionProblem;

    private RecoveryReport report = new RecoveryReport(0, 0, 0, 0, 0, List.of(), List.of(), 0, 0, 0, List.of());

    private Store(Disk disk, int dataVersion, int compactEvery, long compactBytes, Executor background) {
        this.disk = disk;
        this.dataVersion = dataVersion;
        this.compactEvery = compactEvery;
        this.compactBytes = compactBytes;
        this.background = background;
    }

    /** Opens with the default compaction thresholds. */
    public static Store open(Disk disk, int dataVersion, Executor background) throws IOException {
        return open(disk, dataVersion, COMPACT_EVERY, COMPACT_BYTES, background);
    }
    public static Store open(Disk disk, int dataVersion, int compactEvery, long compactBytes, Executor background) throws IOException {
        Store s = new Store(disk, dataVersion, compactEvery, compactBytes, background);
        s.recover();
        return s;
    }

    /**
     * Compacts inline on the caller's thread.
     */
    public static Store open(Disk disk, int dataVersion) throws IOException {
        return open(disk, dataVersion, COMPACT_EVERY, COMPACT_BYTES, Runnable::run);
    }
    public static Store open(Disk disk, int dataVersion, int compactEvery, long compactBytes) throws IOException {
        return open(disk, dataVersion, compactEvery, compactBytes, Runnable::run);
    }

    /** The live file a player's save is compared against. */
    public static String dat(UUID u) { return PLAYER_DIR + "/" + u + ".dat"; }
    /** Where the replaced live file is kept. */
    public static String datOld(UUID u) { return PLAYER_DIR + "/" + u + ".dat_old"; }
    /** Staging file of a player's save in one generation. */
    public static String staged(UUID u, long gen) { return dat(u) + ".nortefen-" + gen; }
    static String log(long base) { return LEDGER_DIR + "/log-" + base + ".bin"; }
    static String snapshot(long gen) { return LEDGER_DIR + "/snapshot-" + gen + ".bin"; }

    public Ledger ledger() { return ledger; }
    public RecoveryReport report() { return report; }
    public long nextGen() { return lastGen + 1; }
    public long lastGen() { return lastGen; }

    /**
     * The last committed generation of this player's file, if the ledger knows
     * them.
     */
    public OptionalLong expectedGen(UUID uuid) {
        PlayerCommit pc = players.get(uuid);
        return pc == null ? OptionalLong.empty() : OptionalLong.of(pc.gen());
    }

    /**
     * The file on disk matches no committed generation, or the committed file
     * went missing before it was installed.
     */
    public boolean isRefused(UUID uuid) { return refused.contains(uuid); }

    /** True once any problem has been recorded. */
    public boolean degraded() { return !problems.isEmpty(); }
    public List<String> problems() { return List.copyOf(problems); }
    public boolean installsPending() { return !pendingInstall.isEmpty(); }
    /** The annex of the last committed generation. */
    public List<LogRecord.AnnexEntry> lastAnnex() { return lastAnnex; }
    public long snapshotGen() { reapCompaction(); return snapshotGen; }
    public int segmentCount() { reapCompaction(); return segments.size(); }
    /** Why the last compaction failed, until one later succeeds. */
    public @Nullable String compactionProblem() { reapCompaction(); return compactionProblem; }

    /**
     * Wait for the in-flight snapshot write. Returns false if it was still
     * running.
     */
    public boolean awaitCompaction(long millis) {
        CompletableFuture<Void> job = compaction;
        if (job == null) return true;
        try {
            job.get(millis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return false;
        } catch (ExecutionException e) {
            // reaped below as a failure
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        reapCompaction();
        return true;
    }

    /**
     * Makes one whole generation durable.
     *
     * <p>Stages, forces, appends, forces — and only then moves the files into
     * place. Whether the generation became durable is told by
     * {@link CommitResult#durable()}.
     */
    public CommitResult commit(List<PlayerSave> saves, List<LogRecord.AnnexEntry> annex) {
        // Once recovery has found the log unusable, nothing more is appended for the rest of this
        // Store's lifetime.
        if (!logUsable) return new CommitResult(CommitResult.Status.VANILLA_FALLBACK, lastGen, String.join("; ", problems));
        return commitInternal(saves, annex, false);
    }

    private CommitResult commitInternal(List<PlayerSave> saves, List<LogRecord.AnnexEntry> annex, boolean recovery) {
        long gen = lastGen + 1;
        List<Ledger.Entry> entries = ledger.pending();
        List<String> staged = new ArrayList<>();
        List<LogRecord.PlayerEntry> named = new ArrayList<>();
        try {
            Set<UUID> seen = new HashSet<>();
            for (PlayerSave s : saves) {
                // Reject duplicates before staging anything. Two saves for one player in one
                // generation would share a single staging path.
                if (!seen.add(s.uuid()))
                    throw new IllegalArgumentException("player " + s.uuid() + " saved twice in one generation");
            }
            for (PlayerSave s : saves) {
                byte[] bytes = s.bytes();
                String path = staged(s.uuid(), gen);
                staged.add(path);
                disk.write(path, bytes);
                disk.force(path);
                named.add(new LogRecord.PlayerEntry(s.uuid(), sha256(bytes)));
            }

            Bytes.Out out = new Bytes.Out();
            // Ledger entries precede the Commit record. On replay they are buffered and applied
            // only when the Commit that closes them is read.
            for (Ledger.Entry e : entries) out.raw(LogCodec.frame(record(e)));
            out.raw(LogCodec.frame(new LogRecord.Commit(gen, recovery, named, annex)));
            appendForced(out.toArray());
        } catch (IOException | RuntimeException e) {
            // Nothing was committed: the staged files are unreferenced garbage.
            for (String path : staged) try { disk.delete(path); } catch (IOException | RuntimeException ignored) {}
            // Part of the batch may have reached disk: freeze until a later
            // commit or install goes through.
            freezeUnsafe();
            return new CommitResult(CommitResult.Status.FAILED, gen, describe(e));
        }

        // This in-memory state advances only after the log is forced. A failure above leaves
        // lastGen and the pending entries untouched, so a retry reuses the same gen.
        ledger.committed(entries.size());
        lastGen = gen;
        lastAnnex = List.copyOf(annex);
        commitsSinceSnapshot++;
        for (LogRecord.PlayerEntry p : named) {
            players.put(p.uuid(), new PlayerCommit(gen, p.sha256()));
            pendingInstall.add(p.uuid());
        }

        // The generation is durable at this point even if an install fails. The caller gets
        // COMMITTED_NOT_INSTALLED, and retryInstalls finishes the job later.
        if (!installPending()) {
            // Committed but not installed: freeze until the install goes through.
            freezeUnsafe();
            return new CommitResult(CommitResult.Status.COMMITTED_NOT_INSTALLED, gen, "install pending");
        }
        // Lift only the STORAGE_UNSAFE freeze. A DEGRADED freeze stays in place.
        if (ledger.frozen() == ReasonCode.STORAGE_UNSAFE) ledger.unfreeze();
        maybeCompact();
        return new CommitResult(CommitResult.Status.COMMITTED, gen, null);
    }

    /**
     * Verifies every committed-but-uninstalled player file and moves it into
     * place. Returns true when nothing is pending.
     */
    public boolean retryInstalls() {
        if (pendingInstall.isEmpty()) return true;
        boolean ok = installPending();
        if (ok && ledger.frozen() == ReasonCode.STORAGE_UNSAFE) ledger.unfreeze();
        return ok;
    }

    private boolean installPending() {
        boolean all = true;
        // Iterate over a copy because entries are removed from pendingInstall inside the loop.
        for (UUID u : List.copyOf(pendingInstall)) {
            PlayerCommit pc = players.get(u);
            try {
                byte[] current = disk.read(dat(u));
                // The live file already holds the committed bytes, so an earlier move or
                // crash-recovery did the install. Only the leftover staging file needs deleting.
                if (current != null && pc.matches(sha256(current))) {
                    disk.delete(staged(u, pc.gen()));
                    pendingInstall.remove(u);
                    continue;
                }
                // Reached only when the live file does not match the committed hash. A negative
                // size means the staged file is absent.
                if (disk.size(staged(u, pc.gen())) < 0) {
                    // The committed bytes are gone and the live file is not
                    // ours: ownership can no longer be proven, so refuse the
                    // player and degrade.
                    problems.add("player " + u + ": committed file for generation " + pc.gen() + " is missing");
                    refused.add(u);
                    pendingInstall.remove(u);
                    ledger.freeze(ReasonCode.DEGRADED);
                    all = false;
                    continue;
                }
                // Keep the replaced live file as .dat_old rather than overwriting it. The staged
                // file is then moved over the live name.
                if (current != null) disk.move(dat(u), datOld(u));
                disk.move(staged(u, pc.gen()), dat(u));
                pendingInstall.remove(u);
            } catch (IOException | RuntimeException e) {
                all = false; // retryable
            }
        }
        // Record that every committed file is in place.
        if (all) {
            // Written only when every pending player succeeded in this pass. Recovery counts this
            // marker toward the committed length only if no uncommitted entries precede it.
            try { appendForced(LogCodec.frame(new LogRecord.Installed(lastGen))); }
            // A missed marker must not turn a completed install into a
            // reported failure.
            catch (IOException | RuntimeException ignored) { }
        }
        // Both are required. A refused player sets all to false yet is removed from
        // pendingInstall, and a missed marker still returns true.
        return all && pendingInstall.isEmpty();
    }

    /**
     * Appends and forces bytes to the live segment. A failed append leaves
     * the log dirty, so the next one first truncates back to committedSize.
     */
    private void appendForced(byte[] bytes) throws IOException {
        // Truncate back to committedSize before anything else is written. Otherwise the new record
        // would follow stray bytes from a failed append, and recovery's decoder would stop at
        // them.
        if (logDirty) { disk.truncate(logPath, committedSize); disk.force(logPath); logDirty = false; }
        // Set this before the write so that an exception from append or force leaves the flag
        // raised. committedSize only advances once both have succeeded.
        logDirty = true; // a failed write may leave bytes past committedSize
        disk.append(logPath, bytes);
        disk.force(logPath);
        committedSize += bytes.length;
        logDirty = false;
    }

    private void freezeUnsafe() {
        // DEGRADED is never downgraded to STORAGE_UNSAFE.
        if (ledger.frozen() != ReasonCode.DEGRADED) ledger.freeze(ReasonCode.STORAGE_UNSAFE);
    }

    private static LogRecord record(Ledger.Entry e) {
        return switch (e) {
            case Ledger.KeyDefined d -> new LogRecord.KeyDef(d.key(), d.definition());
            case Ledger.Applied a -> new LogRecord.TxnRec(a.txn());
        };
    }

    private long currentSegment() { return segments.get(segments.size() - 1); }

    private void maybeCompact() {
        reapCompaction();
        // One at a time.
        if (compaction != null) return;
        // Only when everything is installed and logged, and the live segment
        // holds commits beyond its base.
        if (pendingInstall.isEmpty() && ledger.pending().isEmpty() && lastGen != currentSegment()) {
            // Compact on either trigger. With the defaults that means 64 commits since the last
            // snapshot, or 8 MiB across all segments in the chain.
            if (commitsSinceSnapshot < compactEvery && committedSize + olderSegmentBytes < compactBytes) return;
            try { compact(); } catch (IOException | RuntimeException e) {
                // The next generation proposes again.
                compactionProblem = describe(e);
            }
        }
    }

    /**
     * Rolls the segment synchronously, then offers the snapshot write to the
     * background executor and returns.
     */
    void compact() throws IOException {
        long g = lastGen;
        // Capture the snapshot state before rolling. Its gen g equals the base of the new segment,
        // so replay after this snapshot starts exactly at that segment.
        Snapshot snap = Snapshot.of(SCHEMA, dataVersion, g, ledger, players, lastAnnex);
        long replaces = snapshotGen; // the snapshot this one supersedes

        // The roll happens on the caller's thread and is durable before the background write
        // begins. Commits made in the meantime go to the new segment, which the pending snapshot
        // does not need.
        rollSegment(g);
        commitsSinceSnapshot = 0;
        CompletableFuture<Void> job = new CompletableFuture<>();
        compaction = job;
        compactionGen = g;
        try {
            background.execute(() -> {
                try {
                    writeSnapshot(snap, replaces);
                    job.complete(null);
                } catch (Throwable t) { job.completeExceptionally(t); }
            });
        } catch (RuntimeException rejected) {
            // A rejected job becomes a failed compaction and is not thrown. The segment has
            // already rolled, and the next qualifying generation proposes compaction again.
            job.completeExceptionally(rejected); // the executor refused the job
        }
        // An inline executor has already finished.
        reapCompaction();
    }

    /** Seals the live segment and starts a header-only successor based at g. */
    private void rollSegment(long g) throws IOException {
        if (logDirty) {
            // Drop any partial append before the segment is sealed.
            disk.truncate(logPath, committedSize); disk.force(logPath); logDirty = false;
        }
        byte[] header; try { header = createLog(g); }
        catch (IOException | RuntimeException e) {
            // Leave no partial segment behind.
            try { disk.delete(log(g)); } catch (IOException | RuntimeException ignored) {}
            throw e;
        }
        // olderSegmentBytes feeds the COMPACT_BYTES check. reapCompaction resets it to zero on
        // success because every older segment is then deleted.
        olderSegmentBytes += committedSize; // the sealed file is final at this size
        segments.add(g);
        logPath = log(g);
        committedSize = header.length;
    }

    private void writeSnapshot(Snapshot snap, long replaces) throws IOException {
        long g = snap.gen();
        String tmp = LEDGER_DIR + "/snapshot-" + g + ".tmp";
        try {
            disk.write(tmp, snap.encode());
            disk.force(tmp); // content durable BEFORE the rename that names it
            disk.move(tmp, snapshot(g));
            // From here recovery can start at this snapshot.
        } catch (IOException | RuntimeException e) {
            try { disk.delete(tmp); } catch (IOException | RuntimeException ignored) {}
            throw e;
        }
        for (String name : disk.list(LEDGER_DIR)) {
            var m = LOG.matcher(name);
            // Delete the log segments that the new snapshot covers. The segment based at g itself
            // is kept, since recovery starts replay there.
            if (m.matches() && Long.parseLong(m.group(1)) < g) disk.delete(LEDGER_DIR + "/" + name);
        }
        // The deleted snapshot is the one that was newest when this write began. Its gen is 0 only
        // if none has been taken.
        if (replaces > 0) disk.delete(snapshot(replaces));
    }

    /** Applies a FINISHED job. It reads and resets the segment accounting
     *  the commit path mutates, so it must run between commits. */
    private void reapCompaction() {
        CompletableFuture<Void> job = compaction;
        // Unfinished jobs are left alone, so that only this thread mutates the segment accounting.
        if (job == null || !job.isDone()) return;
        compaction = null;
        try {
            job.join();
            snapshotGen = compactionGen;
            // Only segments strictly older than the snapshot ever go.
            segments.removeIf(b -> b < compactionGen);
            olderSegmentBytes = 0;
            compactionProblem = null;
        } catch (CompletionException | CancellationException e) {
            compactionProblem = describe(e.getCause() == null ? e : e.getCause());
        }
    }

    private byte[] createLog(long base) throws IOException {
        byte[] header = LogCodec.frame(new LogRecord.Header(SCHEMA, dataVersion, base));
        String tmp = log(base) + ".tmp";
        disk.write(tmp, header);
        disk.force(tmp);          // header durable BEFORE it is named
        // The header is durable before the segment gets its real name. A crash therefore leaves
        // either no segment or a segment with a complete header.
        disk.move(tmp, log(base)); // so a crash never leaves a half-written header
        return header;
    }

    // === recovery ===========================================================

    private void recover() throws IOException {
        disk.mkdirs(LEDGER_DIR);
        disk.mkdirs(PLAYER_DIR);

        List<String> ledgerFiles = disk.list(LEDGER_DIR);
        // Remove leftover temp files from interrupted snapshot or segment creation. None of them
        // was ever named as a real file.
        for (String name : ledgerFiles) if (name.endsWith(".tmp")) disk.delete(LEDGER_DIR + "/" + name);

        // Load the newest snapshot that verifies. One that fails its checksum
        // is not fatal — the one before it is tried next.
        Snapshot snap = null;
        for (long g : numbered(ledgerFiles, SNAPSHOT, true)) {
            byte[] bytes = disk.read(snapshot(g));
            try {
                if (bytes == null) continue;
                Snapshot s = Snapshot.decode(bytes);
                // A file whose encoded gen disagrees with its name is treated as corrupt, so the
                // next-older snapshot is tried.
                if (s.gen() != g) throw new CorruptException("snapshot " + g + " claims generation " + s.gen());
                snap = s;
                break;
            } catch (CorruptException skipped) {
                // try the one before
            }
        }
        if (snap != null) {
            ledger.restore(snap.definitions(), snap.balances(), snap.nextKeyId());
            players.putAll(snap.players());
            lastAnnex = snap.annex();
            lastGen = snap.gen();
            snapshotGen = snap.gen();
        }

        // The live log set: the chain of segments starting at the snapshot.
        // Segments older than the snapshot are already covered by it.
        List<Long> chain = new ArrayList<>();
        for (long g : numbered(ledgerFiles, LOG, false)) {
            // Segments below the loaded snapshot are covered by it. If the newest snapshot failed,
            // snapshotGen is lower, and those segments are kept for replay.
            if (g < snapshotGen) { disk.delete(log(g)); continue; }
            chain.add(g);
        }
        // Older snapshots are covered by the loaded one as well.
        for (long g : numbered(ledgerFiles, SNAPSHOT, false))
            if (g < snapshotGen) disk.delete(snapshot(g));

        // The first kept segment must be based exactly at the snapshot gen, or at 0 when there is
        // no snapshot. Anything else leaves a gap in history.
        if (chain.isEmpty() || chain.get(0) != snapshotGen) {
            if (snap == null && ledgerFiles.stream().anyMatch(n -> SNAPSHOT.matcher(n).matches()))
                problems.add("snapshots exist but none verifies and no log starts from zero");
            if (chain.isEmpty()) {
                // No segment at all: start one at the snapshot.
                chain.add(snapshotGen);
            } else {
                // The chain does not start at the snapshot: refuse.
                problems.add("log " + chain.get(0) + " does not follow snapshot " + snapshotGen
                        + "; refusing to guess");
                logUsable = false;
            }
        }

        long truncated = 0;
        int replayed = 0;
        for (int i = 0; i < chain.size() && logUsable; i++) {
            long base = chain.get(i);
            String path = log(base);
            byte[] file = disk.read(path);
            if (file == null || file.length == 0) {
                if (i > 0) {
                    problems.add("log " + base + " is empty");
                    logUsable = false;
                    break;
                }
                // Only the first segment may be missing or empty. It is then recreated with a
                // fresh header, which corresponds to a crash before createLog named it.
                file = createLog(base); // no segment for the snapshot: begin one
            }
            // Each segment's base must equal the last generation replayed so far. This is what
            // links one segment to the end of the previous one.
            if (base != lastGen) {
                problems.add("log " + base + " follows generation " + lastGen + "; refusing to guess");
                logUsable = false;
                break;
            }
            LogCodec.Decoded decoded = LogCodec.decode(file);
            long committedEnd = 0;
            List<LogCodec.Located> records = decoded.records();
            if (records.isEmpty() || !(records.get(0).record() instanceof LogRecord.Header h) || h.baseGen() != base) {
                problems.add("log " + path + " does not start with its header");
                logUsable = false;
            } else {
                committedEnd = records.get(0).end();

                List<Ledger.Entry> batch = new ArrayList<>();
                replay:
                for (LogCodec.Located loc : records.subList(1, records.size())) {
                    switch (loc.record()) {
                        case LogRecord.KeyDef k -> batch.add(new Ledger.KeyDefined(k.key(), k.definition()));
                        case LogRecord.TxnRec t -> batch.add(new Ledger.Applied(t.txn()));
                        case LogRecord.Commit c -> {
                            // Generations must be strictly consecutive, including across segments.
                            // For example, after 7 only a Commit for 8 is accepted.
                            if (c.gen() != lastGen + 1) {
                                problems.add("generation " + c.gen() + " follows " + lastGen);
                                logUsable = false;
                                break replay;
                            }
                            try {
                                for (var e : batch) ledger.replay(e);
                            } catch (RuntimeException e) {
                                // Corrupt history must not crash the boot:
                                // keep the state built so far and fall back.
                                problems.add("generation " + c.gen() + " does not replay: " + e.getMessage());
                                logUsable = false;
                                break replay;
                            }
                            replayed += batch.size();
                            batch.clear();
                            for (LogRecord.PlayerEntry p : c.players())
                                players.put(p.uuid(), new PlayerCommit(c.gen(), p.sha256()));
                            lastGen = c.gen();
                            lastAnnex = c.annex();
                            // committedEnd advances only past a complete Commit. Trailing KeyDef
                            // or Txn records without a Commit are dropped by the truncation below.
                            committedEnd = loc.end();
                        }
                        case LogRecord.Installed inst -> {
                            // A marker counts only when no uncommitted
                            // entries precede it.
                            if (batch.isEmpty()) committedEnd = loc.end();
                        }
                        case LogRecord.Header extra -> {
                            problems.add("second header at byte " + loc.start());
                            logUsable = false;
                            break replay;
                        }
                    }
                }
            }
            // A corrupt tail freezes the log entirely. Nothing is truncated, so the damaged bytes
            // stay on disk.
            if (decoded.corrupt() != null) {
                problems.add("log " + base + " corrupt: " + decoded.corrupt());
                logUsable = false;
            }
            if (logUsable && file.length > committedEnd) {
                disk.truncate(path, committedEnd); // drop only what never committed
                disk.force(path);                  // an unforced drop can come back
                truncated += file.length - committedEnd;
            }
            segments.add(base);
            // An unusable segment keeps its real length, because it was not truncated to
            // committedEnd.
            long size = logUsable ? committedEnd : file.length;
            if (i < chain.size() - 1) olderSegmentBytes += size;
            else committedSize = size;
        }
        if (segments.isEmpty()) segments.add(chain.get(0));
        int segmentsReplayed = segments.size();
        logPath = log(currentSegment());
        // Clamp to the int range.
        commitsSinceSnapshot = (int) Math.min(Integer.MAX_VALUE, lastGen - snapshotGen);

        // Player files. A live file matching its committed hash stays; else a
        // matching staged file is installed; anything else is refused rather
        // than restored from anywhere.
        List<UUID> rolled = new ArrayList<>();
        for (var e : players.entrySet()) {
            UUID u = e.getKey();
            PlayerCommit pc = e.getValue();
            byte[] current = disk.read(dat(u));
            // Only the committed hash decides which file is correct. File age is never compared.
            if (current != null && pc.matches(sha256(current))) continue;

            byte[] staged = disk.read(staged(u, pc.gen()));
            if (staged != null && pc.matches(sha256(staged))) {
                // The same move sequence installPending uses. The old live file is kept as
                // .dat_old before the staged one replaces it.
                if (current != null) disk.move(dat(u), datOld(u));
                disk.move(staged(u, pc.gen()), dat(u));
                rolled.add(u);
            } else {
                refused.add(u);
                problems.add("player " + u + ": file matches no committed generation (expected " + pc.gen() + ")");
            }
        }
        // Any staging file still left is garbage.
        int strays = 0;
        for (String name : disk.list(PLAYER_DIR)) {
            // Runs after the install pass, so every staging file that is still a valid install has
            // already been moved. Any remaining match of STAGED is removed.
            if (STAGED.matcher(name).matches()) { disk.delete(PLAYER_DIR + "/" + name); strays++; }
        }

        // Orphaned authority: return whatever was in escrow and credit what
        // the last generation's annex promised.
        int escrowReturned = 0, annexCredited = 0;
        // The recovery transaction runs only on a clean boot. Moving balances after a failed
        // replay would build on partial state.
        if (problems.isEmpty()) {
            Txn.Builder b = Txn.builder(Cause.RECOVERY);
            for (Account a : ledger.accounts())
                if (a.kind() == Account.Kind.ESCROW)
                    for (var held : ledger.balances(a).entrySet()) {
                        b.move(a, a.returnTo(), held.getKey(), held.getValue());
                        escrowReturned++;
                    }
            for (LogRecord.AnnexEntry x : lastAnnex) {
                // Credit what the last generation's annex promised from Account.RECOVERED. After
                // the recovery commit below, lastAnnex is empty, so a second boot credits nothing
                // again.
                b.move(Account.RECOVERED, x.to(), x.key(), x.count());
                annexCredited++;
            }
            if (!b.isEmpty()) {
                Outcome o = ledger.apply(b.build());
                if (!o.ok()) problems.add("recovery transaction refused: " + o.refused());
                else {
                    // Commit the recovery moves right away, marked as recovery, with no player
                    // files and an empty annex.
                    CommitResult r = commitInternal(List.of(), List.of(), true);
                    if (!r.durable()) problems.add("recovery commit failed: " + r.error());
                }
            }
        }
        // The system is open only when BOTH the ledger AND the player files
        // check out.
        if (!problems.isEmpty()) ledger.freeze(ReasonCode.DEGRADED);

        report = new RecoveryReport(lastGen, snap == null ? 0 : snap.gen(), segmentsReplayed, replayed,
                truncated, rolled, List.copyOf(refused), strays, escrowReturned, annexCredited, problems);
    }

    private static List<Long> numbered(List<String> names, Pattern p, boolean descending) {
        List<Long> out = new ArrayList<>();
        for (String n : names) {
            var m = p.matcher(n);
            if (m.matches()) out.add(Long.parseLong(m.group(1)));
        }
        // Descending order lets recovery try the newest snapshot first. Ascending order gives
        // segments their chain order.
        out.sort(descending ? (a, b) -> Long.compare(b, a) : Long::compare);
        return out;
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("every JVM has SHA-256", e);
        }
    }

    private static String describe(Throwable e) {
        return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
    }
}
