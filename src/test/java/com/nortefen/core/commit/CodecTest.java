/*
 * Checks the commit log's framing and the snapshot format. frames() builds a log by concatenating
 * LogCodec.frame output. frameOf() wraps any body with its length and a CRC32C that passes, so
 * malformed bodies reach the parser. The tests show that a cut tail or one whose CRC fails stops
 * decoding without marking corruption. A body that passes its CRC but fails to parse sets corrupt.
 * A snapshot re-encodes byte for byte, and damaged or cut bytes fail its CRC.
 */
package com.nortefen.core.commit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.core.ledger.Txn;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;

/** LogCodec framing and Snapshot encoding. */
class CodecTest {
    private static final UUID U = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final byte[] SHA = new byte[32];

    /**
     * One record each of header, key definition, transaction and commit, in log order.
     */
    private static final List<LogRecord> RECORDS = List.of(
            new LogRecord.Header(1, 4000, 0),
            new LogRecord.KeyDef(1, new byte[] {9, 8}),
            new LogRecord.TxnRec(Txn.move(Cause.DEPOSIT, Account.WORLD, Account.SHARED, 1, 5)),
            new LogRecord.Commit(1, false, List.of(new LogRecord.PlayerEntry(U, SHA)),
                    List.of(new LogRecord.AnnexEntry(Account.personal(U), 1, 2))));

    private static byte[] frames(List<LogRecord> records) {
        Bytes.Out out = new Bytes.Out();
        for (LogRecord r : records) out.raw(LogCodec.frame(r));
        return out.toArray();
    }

    /** A frame around any body, with a CRC that passes. */
    private static byte[] frameOf(byte[] body) {
        CRC32C crc = new CRC32C();
        crc.update(body);
        // A 4-byte body length, a 4-byte CRC32C of the body, then the body, so the frame header is
        // 8 bytes.
        return new Bytes.Out().u32(body.length).u32((int) crc.getValue()).raw(body).toArray();
    }

    @Test
    void aTornOrDamagedTailEndsDecodingQuietly() {
        byte[] file = frames(RECORDS);
        LogCodec.Decoded whole = LogCodec.decode(file);
        assertEquals(RECORDS, whole.records().stream().map(LogCodec.Located::record).toList());
        // validEnd is the offset just past the last good frame, here the whole file.
        assertEquals(file.length, whole.validEnd());

        // Start of the commit frame; every damaged tail below loses only that frame.
        int lastStart = whole.records().get(3).start();
        byte[] flipped = file.clone();
        // The second-last byte lies in the commit body, so its CRC fails.
        flipped[file.length - 2] ^= 1; // CRC no longer matches
        List<byte[]> tails = List.of(
                Arrays.copyOf(file, file.length - 1),
                Arrays.copyOf(file, lastStart + 5), // header itself cut
                Arrays.copyOf(file, lastStart + 8), // header whole, body missing
                flipped);
        for (byte[] torn : tails) {
            LogCodec.Decoded d = LogCodec.decode(torn);
            assertEquals(RECORDS.subList(0, 3), d.records().stream().map(LogCodec.Located::record).toList());
            assertEquals(lastStart, d.validEnd());
            // A torn tail is not treated as corruption, so corrupt stays null.
            assertNull(d.corrupt());
        }
    }

    @Test
    void aFrameThatPassesItsCrcButDoesNotParseIsCorrupt() {
        byte[] header = LogCodec.frame(RECORDS.get(0));
        // Bytes 8 onward are the header record's body.
        byte[] headerBody = Arrays.copyOfRange(header, 8, header.length);
        List<byte[]> badBodies = List.of(
                new byte[] {0x7F}, // unknown type
                new Bytes.Out().raw(headerBody).u8(0).toArray(), // trailing byte
                // A transaction that does not balance.
                new Bytes.Out().u8(LogCodec.T_TXN).str("TEST").varint(1).str("S").varint(1).zigzag(5).toArray(),
                new Bytes.Out().u8(LogCodec.T_TXN).str("NO_SUCH_CAUSE").varint(0).toArray(),
                new Bytes.Out().u8(LogCodec.T_COMMIT).varlongUnsigned(1).u8(2).varint(0).varint(0).toArray());
        for (byte[] body : badBodies) {
            // Each bad frame sits between a good header and a good key definition; decoding stops
            // at it, so the definition after it is never returned.
            byte[] file = new Bytes.Out().raw(header).raw(frameOf(body)).raw(LogCodec.frame(RECORDS.get(1))).toArray();
            LogCodec.Decoded d = LogCodec.decode(file);
            assertEquals(List.of(RECORDS.get(0)), d.records().stream().map(LogCodec.Located::record).toList());
            assertEquals(header.length, d.validEnd());
            assertNotNull(d.corrupt(), Arrays.toString(body));
        }
    }

    @Test
    void snapshotRoundTripsAndRefusesADamagedFile() throws CorruptException {
        Ledger ledger = new Ledger();
        int k = ledger.define(new byte[] {7, 7});
        // An empty definition and a Long.MAX_VALUE balance exercise the edges of the encoding.
        int k2 = ledger.define(new byte[] {});
        Account vault = Account.escrow(U, "vault", Account.Kind.SHARED);
        // Both moves come from WORLD in one transaction.
        ledger.apply(Txn.builder(Cause.TEST).move(Account.WORLD, Account.SHARED, k, 300)
                .move(Account.WORLD, vault, k2, Long.MAX_VALUE).build());
        Map<UUID, PlayerCommit> players = Map.of(U, new PlayerCommit(3, SHA));
        List<LogRecord.AnnexEntry> annex = List.of(new LogRecord.AnnexEntry(Account.personal(U), k, 2));

        byte[] bytes = Snapshot.of(1, 4000, 3, ledger, players, annex).encode();
        Snapshot s = Snapshot.decode(bytes);
        // With two keys defined, the next id is 3.
        assertEquals(List.of(1, 4000, 3L, 3), List.of(s.schema(), s.dataVersion(), s.gen(), s.nextKeyId()));
        assertArrayEquals(new byte[] {7, 7}, s.definitions().get(k));
        assertArrayEquals(new byte[] {}, s.definitions().get(k2));
        // Only SHARED and vault appear; WORLD, the source of both moves, is absent from the map.
        assertEquals(Map.of(Account.SHARED, Map.of(k, 300L), vault, Map.of(k2, Long.MAX_VALUE)), s.balances());
        assertEquals(players, s.players());
        assertEquals(annex, s.annex());
        // Re-encoding the decoded snapshot yields identical bytes.
        assertArrayEquals(bytes, s.encode());

        // One bit flipped at offset 8, at the middle or at the last byte is caught as a CRC error.
        for (int i : new int[] {8, bytes.length / 2, bytes.length - 1}) {
            byte[] bad = bytes.clone();
            bad[i] ^= 0x10;
            assertTrue(assertThrows(CorruptException.class, () -> Snapshot.decode(bad)).getMessage().contains("CRC"));
        }
        // Dropping the last byte also fails the CRC check.
        byte[] torn = Arrays.copyOf(bytes, bytes.length - 1);
        assertTrue(assertThrows(CorruptException.class, () -> Snapshot.decode(torn)).getMessage().contains("CRC"));
    }
}
