/*
 * Drives a store that commits ledger entries and player save files in numbered generations, then
 * reopens it over the same temporary directory to see what replay and recovery leave behind. Most
 * tests commit generation 1 through first, arm one fault in FaultyDisk, try generation 2, and then
 * compare the reopened store's generation, balances, report counters, degraded flag and files.
 * FaultyDisk wraps a real NioDisk, so arm must come before the commit whose step should fail. A
 * reopen with a fresh NioDisk stands for a process restart.
 */
package com.nortefen.core.commit;

import static com.nortefen.core.ledger.Account.SHARED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.core.ReasonCode;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Txn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    private static final int DV = 4000;
    /**
     * first asserts that define on a fresh ledger returns this key, so every deposit and balance
     * check here uses the one defined key.
     */
    private static final int K = 1;
    private static final UUID U = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID V = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    /**
     * The two contents differ so that an assertion on dat or datOld tells which generation's save
     * is in place.
     */
    private static final byte[] A = "player A".getBytes(StandardCharsets.UTF_8);
    private static final byte[] B = "player B".getBytes(StandardCharsets.UTF_8);

    /**
     * Each test gets a fresh directory, and open and file both resolve against it, so a reopen
     * sees exactly what the earlier store wrote.
     */
    @TempDir
    Path dir;

    /**
     * Fails the next call of the armed operation. A crash also fails every later call, as if the
     * process stopped there; a fatal append writes all but the last byte first.
     */
    static final class FaultyDisk implements Disk {
        private final Disk d;
        /**
         * Holds the name of the armed operation, or null when none is armed; hit clears it so only
         * one call fails.
         */
        private @Nullable String failAt;
        private boolean crash;
        /**
         * Copied from crash when the armed failure fires; from then on every call throws before
         * reaching the wrapped disk, armed or not.
         */
        private boolean dead;

        FaultyDisk(Disk d) { this.d = d; }

        void arm(String op, boolean crash) { failAt = op; this.crash = crash; }

        /**
         * The dead check comes first so that even unarmed operations fail after a crash: after
         * arm("move", true), the failing move sets dead, and a following read throws "crashed".
         */
        private boolean hit(String op) throws IOException {
            if (dead) throw new IOException("crashed");
            if (!op.equals(failAt)) return false;
            failAt = null;
            dead = crash;
            return true;
        }

        private void fail(String op) throws IOException {
            if (hit(op)) throw new IOException(op + " failed");
        }

        /**
         * Each operation checks for the fault before delegating, so a failed call leaves the
         * wrapped disk untouched.
         */
        @Override public byte @Nullable [] read(String p) throws IOException { fail("read"); return d.read(p); }
        @Override public long size(String p) throws IOException { fail("size"); return d.size(p); }
        @Override public void write(String p, byte[] b) throws IOException { fail("write"); d.write(p, b); }
        @Override public void truncate(String p, long n) throws IOException { fail("truncate"); d.truncate(p, n); }
        @Override public void force(String p) throws IOException { fail("force"); d.force(p); }
        @Override public void move(String f, String t) throws IOException { fail("move"); d.move(f, t); }
        @Override public void delete(String p) throws IOException { fail("delete"); d.delete(p); }
        @Override public List<String> list(String p) throws IOException { fail("list"); return d.list(p); }
        @Override public void mkdirs(String p) throws IOException { fail("mkdirs"); d.mkdirs(p); }

        /**
         * Unlike the other operations, a hit here still writes to the real disk and leaves a torn
         * tail: a 20-byte record lands as 19 bytes. The array must not be empty when armed, since
         * a length of -1 makes Arrays.copyOf throw.
         */
        @Override
        public void append(String p, byte[] b) throws IOException {
            if (hit("append")) {
                d.append(p, Arrays.copyOf(b, b.length - 1));
                throw new IOException("torn append");
            }
            d.append(p, b);
        }
    }

    /**
     * Reopens with a plain NioDisk, so no fault or crash carries over from a FaultyDisk used
     * before.
     */
    private Store open() throws IOException {
        return Store.open(new NioDisk(dir), DV);
    }

    /**
     * Returns null for a missing file so tests can assert that staged files were removed.
     */
    private byte @Nullable [] file(String path) throws IOException {
        Path p = dir.resolve(path);
        return Files.exists(p) ? Files.readAllBytes(p) : null;
    }

    /**
     * Asserting ok here makes a refused deposit fail at its cause rather than at a later balance
     * check.
     */
    private static void deposit(Store s, Account to, long n) {
        assertTrue(s.ledger().apply(Txn.move(Cause.DEPOSIT, Account.WORLD, to, K, n)).ok());
    }

    /** Opens a store, defines key K, deposits 10 to SHARED and commits gen 1 with U's file A. */
    private Store first(Disk disk) throws IOException {
        Store s = Store.open(disk, DV);
        assertEquals(K, s.ledger().define(new byte[] {42}));
        deposit(s, SHARED, 10);
        assertEquals(CommitResult.Status.COMMITTED, s.commit(List.of(new PlayerSave(U, A)), List.of()).status());
        return s;
    }

    /**
     * After first, this commits generation 2 and replaces U's save A with B.
     */
    private static CommitResult.Status commitB(Store s) {
        return s.commit(List.of(new PlayerSave(U, B)), List.of()).status();
    }

    @Test
    void commitThenReopenReplaysBalancesAndPlayerHashes() throws IOException {
        Store s = first(new NioDisk(dir));
        deposit(s, Account.personal(U), 3);
        assertEquals(CommitResult.Status.COMMITTED, commitB(s));

        Store r = open();
        assertEquals(2, r.lastGen());
        assertEquals(10, r.ledger().balance(SHARED, K));
        assertEquals(3, r.ledger().balance(Account.personal(U), K));
        assertArrayEquals(new byte[] {42}, r.ledger().definition(K));
        assertTrue(r.ledger().pending().isEmpty());
        // The test expects three replayed entries: the define and the two deposits from
        // generations 1 and 2.
        assertEquals(3, r.report().replayed());
        assertEquals(OptionalLong.of(2), r.expectedGen(U));
        assertFalse(r.isRefused(U));
        assertFalse(r.degraded());
        assertNull(r.ledger().frozen());
        assertArrayEquals(B, file(Store.dat(U)));
        // Installing generation 2 keeps the previous live file as datOld.
        assertArrayEquals(A, file(Store.datOld(U)));
    }

    @Test
    void crashBeforeTheCommitRecordDropsTheStagedFileAndTheEntries() throws IOException {
        FaultyDisk disk = new FaultyDisk(new NioDisk(dir));
        Store s = first(disk);
        // The crash tears the commit record and stops the disk, so the staged file written before
        // that record stays behind.
        disk.arm("append", true);
        deposit(s, SHARED, 5);
        assertEquals(CommitResult.Status.FAILED, commitB(s));
        assertNotNull(file(Store.staged(U, 2)));

        Store r = open();
        // Generation 2's deposit of 5 is not replayed, so SHARED stays at 10.
        assertEquals(1, r.lastGen());
        assertEquals(10, r.ledger().balance(SHARED, K));
        assertNull(file(Store.staged(U, 2)));
        // The reopen deletes the stray staged file and cuts the torn tail from the log.
        assertEquals(1, r.report().strayTemps());
        assertTrue(r.report().truncatedBytes() > 0);
        assertArrayEquals(A, file(Store.dat(U)));
        assertFalse(r.degraded());
        // The torn bytes are gone: the generation is reused and survives a reopen.
        deposit(r, SHARED, 1);
        assertEquals(CommitResult.Status.COMMITTED, commitB(r));
        // The balance is 10 plus the redone deposit of 1, giving 11; the lost 5 never comes back.
        assertEquals(11, open().ledger().balance(SHARED, K));
    }

    @Test
    void aCommittedButUninstalledFileIsInstalledOnReopen() throws IOException {
        FaultyDisk disk = new FaultyDisk(new NioDisk(dir));
        Store s = first(disk);
        // Crashing at move lets the commit record land but stops the staged file from replacing
        // the live one. So commit reports COMMITTED_NOT_INSTALLED, and U still has A.
        disk.arm("move", true);
        deposit(s, SHARED, 5);
        assertEquals(CommitResult.Status.COMMITTED_NOT_INSTALLED, commitB(s));
        assertArrayEquals(A, file(Store.dat(U)));

        Store r = open();
        assertEquals(2, r.lastGen());
        // The record landed, so both deposits replay (10 + 5 = 15) and the staged B is moved into
        // place.
        assertEquals(15, r.ledger().balance(SHARED, K));
        assertEquals(List.of(U), r.report().rolledForward());
        assertArrayEquals(B, file(Store.dat(U)));
        assertArrayEquals(A, file(Store.datOld(U)));
        assertNull(file(Store.staged(U, 2)));
        assertFalse(r.degraded());
        assertFalse(r.isRefused(U));
    }

    @Test
    void aLiveFileMatchingNoCommittedHashIsRefusedAndDegrades() throws IOException {
        Store s = open();
        s.ledger().define(new byte[] {42});
        deposit(s, SHARED, 10);
        Account vault = Account.escrow(U, "vault", Account.Kind.SHARED);
        assertTrue(s.ledger().apply(Txn.move(Cause.ESCROW_OUT, SHARED, vault, K, 4)).ok());
        // U and V both save in generation 1 while 4 sits in the vault escrow.
        s.commit(List.of(new PlayerSave(U, A), new PlayerSave(V, B)), List.of());
        // The file is written around the store, so its hash matches no committed generation.
        Files.write(dir.resolve(Store.dat(U)), "edited".getBytes(StandardCharsets.UTF_8));

        Store r = open();
        assertTrue(r.isRefused(U));
        assertFalse(r.isRefused(V));
        assertEquals(List.of(U), r.report().refused());
        assertTrue(r.degraded());
        assertEquals(ReasonCode.DEGRADED, r.ledger().frozen());
        // A degraded boot moves nothing: the escrow stays held.
        assertEquals(0, r.report().escrowReturned());
        assertEquals(4, r.ledger().balance(vault, K));
        // Refused, not restored from anywhere.
        assertArrayEquals("edited".getBytes(StandardCharsets.UTF_8), file(Store.dat(U)));
    }

    @Test
    void escrowHeldAtACrashReturnsAndTheLastAnnexIsCreditedOnce() throws IOException {
        Store s = open();
        s.ledger().define(new byte[] {42});
        deposit(s, SHARED, 10);
        Account vault = Account.escrow(U, "vault", Account.Kind.SHARED);
        assertTrue(s.ledger().apply(Txn.move(Cause.ESCROW_OUT, SHARED, vault, K, 4)).ok());
        // There are no saves; the commit carries one annex entry of 3 for U's personal account,
        // which the test expects to be credited at the next open.
        s.commit(List.of(), List.of(new LogRecord.AnnexEntry(Account.personal(U), K, 3)));

        // The first reopen returns the escrowed 4 to SHARED (6 + 4 = 10), credits the annex and
        // commits generation 2. The second reopen finds nothing left to do, so both counters drop
        // to 0 while balances and gen stay put.
        for (int boot = 1; boot <= 2; boot++) {
            Store r = open();
            assertEquals(boot == 1 ? 1 : 0, r.report().escrowReturned());
            assertEquals(boot == 1 ? 1 : 0, r.report().annexCredited());
            assertEquals(10, r.ledger().balance(SHARED, K));
            assertEquals(0, r.ledger().balance(vault, K));
            assertEquals(3, r.ledger().balance(Account.personal(U), K));
            assertEquals(2, r.lastGen());
            assertFalse(r.degraded());
            assertNull(r.ledger().frozen());
        }
    }

    @Test
    void compactionWritesASnapshotAndDropsCoveredSegments() throws IOException {
        NioDisk disk = new NioDisk(dir);
        // Same open with two further arguments; with these values a snapshot appears once
        // generation 2 commits.
        Store s = Store.open(disk, DV, 2, Long.MAX_VALUE);
        s.ledger().define(new byte[] {42});
        for (int gen = 1; gen <= 2; gen++) {
            deposit(s, SHARED, 1);
            s.commit(List.of(new PlayerSave(U, gen == 1 ? A : B)), List.of());
        }
        assertNull(s.compactionProblem());
        assertEquals(2, s.snapshotGen());
        assertEquals(1, s.segmentCount());
        // Only the snapshot and the log segment named after generation 2 remain; the earlier
        // segment is gone.
        assertEquals(List.of("log-2.bin", "snapshot-2.bin"), disk.list(Store.LEDGER_DIR));

        deposit(s, SHARED, 1);
        s.commit(List.of(), List.of());
        // The reopen starts from snapshot 2 and replays generation 3, giving 2 + 1 = 3.
        Store r = Store.open(disk, DV, 2, Long.MAX_VALUE);
        assertEquals(2, r.report().snapshotGen());
        assertEquals(3, r.lastGen());
        assertEquals(3, r.ledger().balance(SHARED, K));
        // U's hash from generation 2 still comes through, since no later generation saved U.
        assertEquals(OptionalLong.of(2), r.expectedGen(U));
        assertFalse(r.degraded());

        // The next compaction also drops the snapshot it supersedes.
        deposit(r, SHARED, 1);
        r.commit(List.of(), List.of());
        assertEquals(List.of("log-4.bin", "snapshot-4.bin"), disk.list(Store.LEDGER_DIR));
        // The plain open reads the same snapshot and log and gets 3 + 1 = 4.
        assertEquals(4, Store.open(disk, DV).ledger().balance(SHARED, K));
    }

    @Test
    void anAppendThatFailsOnceLeavesTheLogUsable() throws IOException {
        FaultyDisk disk = new FaultyDisk(new NioDisk(dir));
        Store s = first(disk);
        // This is not a crash: the append is torn once, and the disk works for every later call.
        disk.arm("append", false);
        deposit(s, SHARED, 2);
        CommitResult failed = s.commit(List.of(new PlayerSave(U, B)), List.of());
        assertEquals(CommitResult.Status.FAILED, failed.status());
        assertEquals(ReasonCode.STORAGE_UNSAFE, s.ledger().frozen());
        // On this failure the commit removes its staged file itself.
        assertNull(file(Store.staged(U, 2)));

        // The same saves take the failed generation's number, 2, and success lifts the
        // STORAGE_UNSAFE freeze.
        CommitResult retried = s.commit(List.of(new PlayerSave(U, B)), List.of());
        assertEquals(CommitResult.Status.COMMITTED, retried.status());
        assertEquals(2, retried.gen());
        assertNull(s.ledger().frozen());

        Store r = open();
        assertEquals(2, r.lastGen());
        // The result is 10 + 2 = 12, because the deposit left uncommitted by the failure goes in
        // with the retry.
        assertEquals(12, r.ledger().balance(SHARED, K));
        // Nothing is left to truncate at reopen, so the torn bytes were dropped before the store
        // was reopened.
        assertEquals(0, r.report().truncatedBytes());
        assertArrayEquals(B, file(Store.dat(U)));
        assertFalse(r.degraded());
    }
}
