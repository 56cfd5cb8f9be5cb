package com.nortefen.core.commit;

import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Posting;
import com.nortefen.core.ledger.Txn;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32C;

import org.jspecify.annotations.Nullable;

/**
 * Frames {@link LogRecord}s for the commit log.
 *
 * <p>Frame: {@code [u32 len][u32 crc32c][body]}. CRC32C over the body. A frame that is
 * cut short or fails its CRC ends decoding; a frame whose CRC passes but whose body does
 * not parse is reported as corrupt.
 */
public final class LogCodec {
  static final int T_HEADER = 0x01;
  static final int T_KEYDEF = 0x02;
  static final int T_TXN = 0x03;
  static final int T_COMMIT = 0x04;
  static final int T_INSTALLED = 0x05;

  /**
   * Frames claiming a longer body end decoding as a torn tail rather than allocating that much.
   */
  static final int MAX_BODY = 64 * 1024 * 1024;
  static final int MAX_DEFINITION = 16 * 1024 * 1024;

  static final int MAX_ACCOUNT_ID = 128;
  static final int MAX_LIST = 1 << 20;

  private LogCodec() {}

  /** The framed bytes, ready to append. */
  public static byte[] frame(LogRecord record) {
    byte[] body = body(record);
    var crc = new CRC32C();
    crc.update(body);
    // CRC32C is 32 bits; the int cast keeps the bit pattern and decode compares the same way.
    return new Bytes.Out()
        .u32(body.length)
        .u32((int) crc.getValue())
        .raw(body)
        .toArray();
  }

  private static byte[] body(LogRecord record) {
    var out = new Bytes.Out();
    // The switch covers every permitted subtype, so a new LogRecord kind fails to compile until it
    // has a case here.
    switch (record) {
      case LogRecord.Header h ->
          out.u8(T_HEADER).varint(h.schema()).varint(h.dataVersion()).varlongUnsigned(h.baseGen());
      case LogRecord.KeyDef k -> out.u8(T_KEYDEF).varint(k.key()).bytes(k.definition());
      case LogRecord.TxnRec t ->  {
        // The cause is stored by enum name, so renaming a Cause constant makes older logs fail to
        // parse.
        out.u8(T_TXN).str(t.txn().cause().name()).varint(t.txn().postings().size());
        for (Posting p : t.txn().postings())
          out.str(p.account().id()).varint(p.key()).zigzag(p.delta());
      }
      case LogRecord.Commit c ->  {
        // Recovery is one byte, 0 or 1; parse rejects anything larger.
        out.u8(T_COMMIT).varlongUnsigned(c.gen()).u8(c.recovery() ? 1 : 0).varint(c.players().size());
        for (var p : c.players()) out.uuid(p.uuid()).raw(p.sha256());
        out.varint(c.annex().size());
        for (var a : c.annex())
          out.str(a.to().id()).varint(a.key()).varlongUnsigned(a.count());
      }
      case LogRecord.Installed i -> out.u8(T_INSTALLED).varlongUnsigned(i.gen());
    }
    return out.toArray();
  }

  /** One record and its byte span in the file — repair needs to know where it ends. */
  public record Located(LogRecord record, int start, int end) {}

  /** Everything decodable: the records, how many clean bytes, and why it stopped. */
  public record Decoded(List<Located> records, int validEnd, @Nullable String corrupt) {}

  /**
   * Decodes frames from the start. Stops at the first undecodable frame; when a frame's
   * CRC passes but its body does not parse, says why. The caller decides between "torn
   * tail" (ignore) and "corruption" (recovery mode).
   */
  public static Decoded decode(byte[] file) {
    var out = new ArrayList<Located>();
    int pos = 0;
    // Fewer than eight bytes left cannot hold a header and counts as a torn tail.
    while (file.length - pos >= 8) {
      var head = new Bytes.In(file, pos, pos + 8);
      int len;
      int crc;
      try {
        len = head.u32();
        crc = head.u32();
      } catch (CorruptException ex) {
        break;
      }
      // Zero-length bodies are rejected because every body starts with a type byte. The
      // remaining-length test stops at a frame cut short by a crash.
      if (len <= 0 || len > MAX_BODY || file.length - pos - 8 < len) break;
      var digest = new CRC32C();
      digest.update(file, pos + 8, len);
      // A CRC mismatch is treated as a torn write and stops decoding without an error.
      if ((int) digest.getValue() != crc) break;
      try {
        out.add(new Located(parse(new Bytes.In(file, pos + 8, pos + 8 + len)), pos, pos + 8 + len));
        // Advances only after a successful parse, so validEnd always marks the end of the last
        // good frame.
        pos += 8 + len;
      } catch (CorruptException | RuntimeException ex) {
        // CRC passed but the body doesn't parse: defect, not decay.
        return new Decoded(out, pos, "frame at byte " + pos + ": " + ex.getMessage());
      }
    }
    // A null corrupt means decoding stopped at the end of the data or at a torn tail.
    return new Decoded(out, pos, null);
  }

  private static LogRecord parse(Bytes.In in) throws CorruptException {
    int type = in.u8();
    LogRecord record = switch (type) {
      case T_HEADER -> new LogRecord.Header(in.varint(), in.varint(), in.varlongUnsigned());
      case T_KEYDEF -> new LogRecord.KeyDef(in.varint(), in.bytes(MAX_DEFINITION));
      case T_TXN ->  {
        var cause = Cause.valueOf(in.str(64));
        int n = in.varint();
        // Allocation is bounded by this cap before the count is trusted.
        if (n > Txn.MAX_POSTINGS) throw new CorruptException("postings " + n);
        var postings = new ArrayList<Posting>(n);
        for (int i = 0; i < n; i++)
          postings.add(new Posting(Account.parse(in.str(MAX_ACCOUNT_ID)), in.varint(), in.zigzag()));
        yield new LogRecord.TxnRec(new Txn(cause, postings));
      }
      case T_COMMIT ->  {
        long gen = in.varlongUnsigned();
        int flags = in.u8();
        if (flags > 1) throw new CorruptException("commit flags " + flags);
        int np = in.varint();
        if (np > MAX_LIST) throw new CorruptException("players " + np);
        var players = new ArrayList<LogRecord.PlayerEntry>(np);
        for (int i = 0; i < np; i++) players.add(new LogRecord.PlayerEntry(in.uuid(), in.raw(32)));
        int na = in.varint();
        if (na > MAX_LIST) throw new CorruptException("annex " + na);
        var annex = new ArrayList<LogRecord.AnnexEntry>(na);
        for (int i = 0; i < na; i++)
          annex.add(new LogRecord.AnnexEntry(Account.parse(in.str(MAX_ACCOUNT_ID)), in.varint(), in.varlongUnsigned()));
        yield new LogRecord.Commit(gen, flags == 1, players, annex);
      }
      case T_INSTALLED -> new LogRecord.Installed(in.varlongUnsigned());
      default -> throw new CorruptException("unknown record type " + type);
    };
    // Extra bytes after a well-formed record still make the frame corrupt.
    in.expectEnd();
    return record;
  }
}
