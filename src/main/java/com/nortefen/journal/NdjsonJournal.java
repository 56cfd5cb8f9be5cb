package com.nortefen.journal;

import com.nortefen.Nortefen;
import com.nortefen.core.journal.Journal;
import com.nortefen.core.journal.JsonLine;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes this session's diagnostics to its own file, and owns no file but that one.
 *
 * <p>The file is created lazily on the first flush that has something to write, not in the
 * constructor: a session that journals nothing leaves no empty log behind.
 *
 * <p>Enqueuing never touches disk; the write side drains to disk, and {@link #flushSoon()} hands that
 * work to a background thread. A loss is always reported as a loss (the {@code journal.dropped}
 * event), never papered over.
 *
 * <p>Bounded: events past the pending limit are counted and dropped, and a file past the byte limit
 * stops the journal for the session. A recorder must not be the thing that fills the disk.
 *
 * <p><b>One process, one file.</b> The filename embeds the second, so two journals started in the same
 * second would otherwise share a name and, with {@code APPEND}, one stream. The file's name is instead
 * claimed for the life of the process, so two journals always have two distinct files.
 */
public final class NdjsonJournal implements Journal, AutoCloseable {

    static final int MAX_PENDING = 20_000;
    /**
     * 32L << 20 is 32 × 1,048,576 = 33,554,432 bytes.
     */
    static final long MAX_FILE_BYTES = 32L << 20;
    static final int KEEP_FILES = 16;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** The part of a journal file name after the side. */
    private static final String NAME_TAIL = "-(\\d{8}-\\d{6})(?:-(\\d+))?\\.ndjson";

    /** This journal's own file, and nothing else's: a second opening is a different file. */
    private static final Set<Path> CLAIMED = ConcurrentHashMap.newKeySet();

    /**
     * One thread drains every journal, so the diagnostic work stays one resource rather than one
     * thread per journal. It is daemon because a recorder must not be the thing that keeps a process
     * open.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Nortefen journal writer");
        t.setDaemon(true);
        return t;
    });

    /**
     * queued mirrors the size of pending, so the limit check needs no walk over the queue.
     */
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicBoolean writeQueued = new AtomicBoolean();

    private final LongSupplier tick;
    private final Supplier<String> dim;
    private final Path file;
    private final String side;
    private final int maxPending;
    private final long maxFileBytes;
    private final int keepFiles;

    private volatile boolean stopped;
    private volatile long lastTick;

    private BufferedWriter out;

    /**
     * written is only read or changed under the monitor, in flush() and close(); it counts chars,
     * not encoded bytes, so multi-byte text can take the file somewhat past the limit.
     */
    private long written;

    public NdjsonJournal(Path gameOrServerDir, String side, LongSupplier tick, Supplier<String> dim) {
        this(gameOrServerDir, side, tick, dim, MAX_PENDING, MAX_FILE_BYTES, KEEP_FILES);
    }

    NdjsonJournal(
            Path gameOrServerDir,
            String side,
            LongSupplier tick,
            Supplier<String> dim,
            int maxPending,
            long maxFileBytes,
            int keepFiles) {
        this(gameOrServerDir, side, tick, dim, maxPending, maxFileBytes, keepFiles, Clock.systemDefaultZone());
    }

    NdjsonJournal(
            Path gameOrServerDir,
            String side,
            LongSupplier tick,
            Supplier<String> dim,
            int maxPending,
            long maxFileBytes,
            int keepFiles,
            Clock clock) {
        this.tick = tick;
        this.dim = dim;
        this.side = side;
        this.maxPending = maxPending;
        this.maxFileBytes = maxFileBytes;
        // At least one file is always kept, since that slot is the one this session's file fills.
        this.keepFiles = Math.max(1, keepFiles);
        this.file = claim(
                gameOrServerDir.resolve("nortefen"),
                side,
                LocalDateTime.now(clock).format(STAMP));
    }

    /** A name no other journal in this process holds — so two files one second apart are two files. */
    private static Path claim(Path dir, String side, String stamp) {
        for (int n = 1; ; n++) {
            // The first name has no counter; later ones get -2, -3 and so on, for example
            // side-20240101-120000-2.ndjson.
            Path p = dir.resolve(side + "-" + stamp + (n == 1 ? "" : "-" + n) + ".ndjson");
            // The set is keyed on the absolute, normalized path, so two spellings of one directory
            // still collide on the claim.
            if (!onDisk(p) && CLAIMED.add(p.toAbsolutePath().normalize())) return p;
        }
    }

    /** A failure to check is treated as "no file there". */
    private static boolean onDisk(Path p) {
        try {
            return Files.exists(p);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Path file() {
        return file;
    }

    @Override
    public void emit(String eventType, Consumer<JsonLine> fields) {
        if (stopped) return;
        try {
            var line = new JsonLine(eventType);
            fields.accept(line);
            long t = tick.getAsLong();
            lastTick = t;
            line.num("tick", t);
            line.str("dim", dim.get());
            line.num("schema", 1L);
            String s = line.close();

            // The slot is reserved before the add, so concurrent emitters can never push past
            // maxPending. The reservation is undone on overflow and the event is only counted.
            if (queued.incrementAndGet() > maxPending) {
                queued.decrementAndGet();
                dropped.incrementAndGet();
                return;
            }
            pending.add(s);
        } catch (Throwable t) {
            // A throwing recorder must never become a throwing game.
            Nortefen.LOGGER.warn("journal: dropped event {}", eventType, t);
        }
    }

    public void flushSoon() {
        if (stopped) return;
        if (pending.isEmpty() && dropped.get() == 0) return;
        // At most one write task waits at a time; a later call does nothing until that task
        // begins.
        if (!writeQueued.compareAndSet(false, true)) return;
        // The executor may refuse the task, and that must not unwind out of a recorder.
        try {
            WRITER.execute(() -> {
                // The flag is cleared before flush runs, so events enqueued during the flush
                // schedule another task.
                writeQueued.set(false);
                flush();
            });
        } catch (Throwable t) {
            writeQueued.set(false);
        }
    }

    public synchronized void flush() {
        if (stopped) {
            // Once stopped, events that raced in are still dropped, so the queue does not grow.
            discard();
            return;
        }
        if (pending.isEmpty() && dropped.get() == 0) return;

        try {
            if (out == null) {
                Files.createDirectories(file.getParent());
                // Old files are pruned once, just before this session's file is first opened.
                prune();
                out = Files.newBufferedWriter(
                        file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }

            // The drop count is reset before its event is written, so drops that happen during
            // this flush go into the next report.
            long lost = dropped.getAndSet(0);
            if (lost > 0) {
                write(own("journal.dropped", l -> {
                    l.num("events", lost);
                    l.num("maxPending", maxPending);
                }));
            }

            String s;
            while ((s = pending.poll()) != null) {
                queued.decrementAndGet();

                // The +1 counts the newline. The capped event is written even though it passes the
                // limit, so the file says why it ends.
                if (written + s.length() + 1L > maxFileBytes) {
                    write(own("journal.capped", l -> l.num("bytes", written)));
                    stop();
                    Nortefen.LOGGER.warn(
                            "journal: {} reached {} bytes; diagnostics stopped for this session",
                            file,
                            maxFileBytes);
                    // stop() has already cleared the rest of the queue.
                    break;
                }
                write(s);
            }
            out.flush();
        } catch (IOException e) {
            stop();
            Nortefen.LOGGER.warn("journal: cannot write {}; diagnostics disabled this session", file, e);
        }
    }

    @Override
    public synchronized void close() {
        // Flush comes before stop, since a stopped journal only discards.
        flush();
        stop();
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
            // closing a dying stream
        }
        out = null;
    }

    long dropped() {
        return dropped.get();
    }

    int queued() {
        return queued.get();
    }

    private void write(String s) throws IOException {
        out.write(s);
        out.write('\n');
        written += s.length() + 1L;
    }

    private void stop() {
        stopped = true;
        discard();
    }

    private void discard() {
        pending.clear();
        queued.set(0);
    }

    /** An event the journal makes about itself carries the last known clock and no dimension. */
    private String own(String eventType, Consumer<JsonLine> fields) {
        var line = new JsonLine(eventType);
        fields.accept(line);
        line.num("tick", lastTick);
        line.str("dim", "-");
        line.num("schema", 1L);
        return line.close();
    }

    /**
     * Bound how many files this side leaves behind: one new file a session, on the disk forever,
     * becomes a directory that buries the evidence in it.
     */
    private void prune() {
        var mine = Pattern.compile(Pattern.quote(side) + NAME_TAIL);
        List<Path> earlier = new ArrayList<>();
        try (Stream<Path> files = Files.list(file.getParent())) {
            files.filter(p -> mine.matcher(p.getFileName().toString()).matches())
                    .filter(p -> !p.getFileName().equals(file.getFileName()))
                    .forEach(earlier::add);
        } catch (IOException | RuntimeException e) {
            return;
        }
        // The same second is a clock, not an age: the collision counter outranks it, which no digit
        // run compares. `…-9.ndjson` sorts after `…-10.ndjson`. An unreadable counter outranks the rest.
        earlier.sort(Comparator.<Path, String>comparing(p -> order(mine, p)).reversed());
        // With keepFiles of 16, the 15 newest earlier files survive, and with this session's file
        // that makes 16.
        for (int i = keepFiles - 1; i < earlier.size(); i++) {
            try {
                Files.deleteIfExists(earlier.get(i));
            } catch (IOException | RuntimeException e) {
                // A failure keeps the file; deleting the wrong one would be far worse.
            }
        }
    }

    /**
     * The sort key: the second followed by the collision counter zero-padded to 19 digits, so counters
     * compare by value as strings. A counter too large for a long sorts as the largest.
     */
    private static String order(Pattern mine, Path p) {
        Matcher m = mine.matcher(p.getFileName().toString());
        // A name that doesn't match sorts as the smallest key, so it is deleted first.
        if (!m.matches()) return "";
        // A name without a counter is counter 1, which places it ahead of -2 within the same
        // second.
        long n = m.group(2) == null ? 1 : parseCounter(m.group(2));
        // Zero padding makes the counters compare as strings: for example 9 becomes
        // 0000000000000000009, which sorts below 0000000000000000010.
        return m.group(1) + String.format("-%019d", n);
    }

    private static long parseCounter(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException tooLong) {
            return Long.MAX_VALUE;
        }
    }
}
