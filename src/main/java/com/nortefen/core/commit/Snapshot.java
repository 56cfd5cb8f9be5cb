package com.nortefen.core.commit;

import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Ledger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32C;

/**
 * The committed-state checkpoint: the Ledger's definitions and balances as of {@code gen}, the players'
 * {@code (committedGen, sha256)} cells, and the annex entries.
 *
 * <p>A CRC32C footer over the body makes a torn or damaged snapshot detectable.
 *
 * <pre>
 * magic "CFSNAP01" · schema · dataVersion · gen · nextKeyId
 * definitions: count{ key · bytes }
 * ledger:      count{ account(str) · itemCount{ key · long } }
 * players:     count{ uuid · committedGen(lu) · sha256(32) }     // sorted by uuid
 * annex:       count{ account(str) · key · count(lu) }
 * crc32c(u32)  — over everything above
 * </pre>
 */
record Snapshot(int schema, int dataVersion, long gen, int nextKeyId,
                Map<Integer, byte[]> definitions, Map<Account, Map<Integer, Long>> balances,
                Map<UUID, PlayerCommit> players, List<LogRecord.AnnexEntry> annex) {

    private static final byte[] MAGIC = "CFSNAP01".getBytes(StandardCharsets.US_ASCII);

    /** Captures the Ledger + player commits + annex at {@code gen}. Balances, players and annex are copied; definitions are shared. */
    static Snapshot of(int schema, int dataVersion, long gen, Ledger ledger,
                       Map<UUID, PlayerCommit> players, List<LogRecord.AnnexEntry> annex) {
        Map<Account, Map<Integer, Long>> balances = new LinkedHashMap<>();
        // Each account's balance map is copied so later Ledger changes cannot alter this
        // checkpoint.
        for (Account a : ledger.accounts()) balances.put(a, new HashMap<>(ledger.balances(a)));
        return new Snapshot(schema, dataVersion, gen, ledger.nextKeyId(),
                ledger.definitionsShared(), balances, new TreeMap<>(players), List.copyOf(annex));
    }

    byte[] encode() {
        Bytes.Out out = new Bytes.Out().raw(MAGIC);
        out.varint(schema).varint(dataVersion).varlongUnsigned(gen).varint(nextKeyId);

        out.varint(definitions.size());
        // Maps are re-sorted at write time so equal state always encodes to identical bytes,
        // whatever map type the caller passed in.
        new TreeMap<>(definitions).forEach((k, d) -> out.varint(k).bytes(d)); // sorted by key

        out.varint(balances.size());
        balances.forEach((a, m) -> {
            out.str(a.id()).varint(m.size());
            new TreeMap<>(m).forEach((k, v) -> out.varint(k).varlongUnsigned(v)); // sorted by keyId
        });

        // Relies on players being a TreeMap, which both of and decode guarantee; a Snapshot built
        // directly with an unsorted map would break the uuid ordering.
        out.varint(players.size()); // TreeMap — sorted by uuid
        players.forEach((u, p) -> out.uuid(u).varlongUnsigned(p.gen()).raw(p.sha256()));

        out.varint(annex.size());
        annex.forEach(a -> out.str(a.to().id()).varint(a.key()).varlongUnsigned(a.count()));

        byte[] body = out.toArray();
        CRC32C crc = new CRC32C();
        crc.update(body);
        // The CRC value is an unsigned 32-bit number in a long; the int cast keeps its low 32
        // bits, matching the int compare in decode.
        return new Bytes.Out().raw(body).u32((int) crc.getValue()).toArray();
    }

    static Snapshot decode(byte[] file) throws CorruptException {
        // Shortest accepted file is the magic plus the 4-byte CRC, i.e. 12 bytes; anything shorter
        // cannot hold a footer to verify.
        if (file.length < MAGIC.length + 4) throw new CorruptException("snapshot too short");
        if (!Arrays.equals(Arrays.copyOf(file, MAGIC.length), MAGIC)) throw new CorruptException("not a snapshot");
        CRC32C crc = new CRC32C();
        // The CRC is checked before any field is parsed, so a torn or damaged file fails here
        // instead of producing half-read maps or oversized allocations.
        crc.update(file, 0, file.length - 4);
        Bytes.In tail = new Bytes.In(file, file.length - 4, file.length);
        if (tail.u32() != (int) crc.getValue()) throw new CorruptException("snapshot CRC mismatch");

        Bytes.In in = new Bytes.In(file, MAGIC.length, file.length - 4);
        // The reader spans only the body, MAGIC through the last annex entry, so the CRC's 4 bytes
        // are never parsed as data and expectEnd checks against the body's end.
        try {
            int schema = in.varint();
            int dataVersion = in.varint();
            long gen = in.varlongUnsigned();
            int nextKeyId = in.varint();

            Map<Integer, byte[]> defs = new TreeMap<>();
            int nd = bounded(in.varint());
            for (int i = 0; i < nd; i++) defs.put(in.varint(), in.bytes(LogCodec.MAX_DEFINITION));

            Map<Account, Map<Integer, Long>> balances = new LinkedHashMap<>();
            int na = bounded(in.varint());
            for (int i = 0; i < na; i++) {
                Account a = Account.parse(in.str(LogCodec.MAX_ACCOUNT_ID));
                int ne = bounded(in.varint());
                Map<Integer, Long> m = new TreeMap<>();
                for (int j = 0; j < ne; j++) m.put(in.varint(), in.varlongUnsigned());
                balances.put(a, m);
            }

            Map<UUID, PlayerCommit> players = new TreeMap<>();
            int np = bounded(in.varint());
            for (int i = 0; i < np; i++) players.put(in.uuid(), new PlayerCommit(in.varlongUnsigned(), in.raw(32)));

            List<LogRecord.AnnexEntry> annex = new ArrayList<>();
            int nx = bounded(in.varint());
            for (int i = 0; i < nx; i++)
                annex.add(new LogRecord.AnnexEntry(Account.parse(in.str(LogCodec.MAX_ACCOUNT_ID)), in.varint(), in.varlongUnsigned()));
            in.expectEnd();
            return new Snapshot(schema, dataVersion, gen, nextKeyId, defs, balances, players, annex);
        } catch (RuntimeException e) {
            throw new CorruptException("snapshot: " + e.getMessage());
        }
    }

    /**
     * Counts above 2^24 (16,777,216) are rejected, which caps loop lengths; negative counts pass
     * through and simply run zero iterations.
     */
    private static int bounded(int n) throws CorruptException {
        if (n > 1 << 24) throw new CorruptException("count " + n);
        return n;
    }
}
