/*
 * Encodes and decodes the binary fields of log records. Out appends to a growable array, and In
 * reads the same formats back from a fixed slice, throwing CorruptException instead of reading
 * past its end. Each Out writer has an In reader with the same layout, so fields must be read in
 * the order they were written.
 */
package com.nortefen.core.commit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** Growable append buffer + bounds-checked reader. Big-endian fixed ints, varint
 * lengths, zigzag signed varints. */
final class Bytes {
  private Bytes() {}

  static final class Out {
    /**
     * Only the first len bytes are meaningful; anything after them in buf is unused capacity.
     */
    private byte[] buf = new byte[256];
    private int len;

    private void room(int n) {
      // Grows to the larger of double the size or the exact need. For example, a 256-byte buffer
      // holding 250 bytes that needs 20 more becomes 512, while one 1000-byte write into an empty
      // buffer gives 1000.
      if (len + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
    }

    Out u8(int v) {
      room(1);
      buf[len++] = (byte) v;
      return this;
    }

    /**
     * Big-endian: 0x01020304 is written as 01 02 03 04.
     */
    Out u32(int v) {
      room(4);
      buf[len++] = (byte) (v >>> 24);
      buf[len++] = (byte) (v >>> 16);
      buf[len++] = (byte) (v >>> 8);
      buf[len++] = (byte) v;
      return this;
    }

    Out i64(long v) {
      return this.u32((int) (v >>> 32)).u32((int) v);
    }

    Out varint(int v) {
      // Widening keeps the sign, so varlongUnsigned would reject this too; this check gives an
      // int-specific message.
      if (v < 0) throw new IllegalArgumentException("unsigned varint " + v);
      return this.varlongUnsigned(v);
    }

    Out varlongUnsigned(long v) {
      if (v < 0) throw new IllegalArgumentException("unsigned varlong " + v);
      // Seven bits per byte, lowest group first, with the high bit marking that more bytes follow.
      // For example, 300 becomes 0xAC then 0x02.
      while ((v & ~0x7F) != 0) {
        this.u8((int) ((v & 0x7F) | 0x80));
        v >>>= 7;
      }
      return this.u8((int) v);
    }

    Out zigzag(long v) {
      // Zigzag moves the sign into the low bit, so 0, -1, 1 and -2 map to 0, 1, 2 and 3, and small
      // magnitudes of either sign stay short.
      long z = (v << 1) ^ (v >> 63);
      while ((z & ~0x7FL) != 0) {
        this.u8((int) ((z & 0x7F) | 0x80));
        z >>>= 7;
      }
      return this.u8((int) z);
    }

    Out bytes(byte[] b) {
      this.varint(b.length);
      room(b.length);
      System.arraycopy(b, 0, buf, len, b.length);
      len += b.length;
      return this;
    }

    /**
     * Unlike bytes(), raw writes no length prefix, so the reader must already know the count, as
     * with In.raw(32).
     */
    Out raw(byte[] b) {
      room(b.length);
      System.arraycopy(b, 0, buf, len, b.length);
      len += b.length;
      return this;
    }

    Out str(String s) {
      return this.bytes(s.getBytes(StandardCharsets.UTF_8));
    }

    Out uuid(UUID u) {
      return this.i64(u.getMostSignificantBits()).i64(u.getLeastSignificantBits());
    }

    int length() {
      return len;
    }

    byte[] toArray() {
      // Returns a copy trimmed to len, so later appends do not change it.
      return Arrays.copyOf(buf, len);
    }
  }

  static final class In {
    private final byte[] buf;
    private int pos;
    private final int end;

    In(byte[] buf) {
      this(buf, 0, buf.length);
    }

    In(byte[] buf, int from, int to) {
      this.buf = buf;
      this.pos = from;
      this.end = to;
    }

    private void need(int n) throws CorruptException {
      // Comparing end - pos with n, instead of pos + n with end, avoids int overflow; a negative n
      // is reported as truncation too.
      if (n < 0 || end - pos < n) {
        throw new CorruptException("truncated at byte " + pos + " (need " + n + ")");
      }
    }

    int u8() throws CorruptException {
      need(1);
      return buf[pos++] & 0xFF;
    }

    int u32() throws CorruptException {
      need(4);
      int v =
          ((buf[pos] & 0xFF) << 24)
              | ((buf[pos + 1] & 0xFF) << 16)
              | ((buf[pos + 2] & 0xFF) << 8)
              | (buf[pos + 3] & 0xFF);
      pos += 4;
      return v;
    }

    long i64() throws CorruptException {
      // Each half is masked so that a low word such as 0x80000000, negative as an int, does not
      // set the high 32 bits.
      long hi = this.u32() & 0xFFFFFFFFL;
      long lo = this.u32() & 0xFFFFFFFFL;
      return (hi << 32) | lo;
    }

    long varlongUnsigned() throws CorruptException {
      long v = 0;
      // Reads at most ten bytes, for shifts 0 to 63. A result with the sign bit set is rejected,
      // because Out never writes negative varlongs.
      for (int shift = 0; shift < 64; shift += 7) {
        int b = this.u8();
        v |= (long) (b & 0x7F) << shift;
        if ((b & 0x80) == 0) {
          if (v < 0) throw new CorruptException("varlong out of range");
          return v;
        }
      }
      throw new CorruptException("varlong too long");
    }

    int varint() throws CorruptException {
      long v = this.varlongUnsigned();
      if (v > Integer.MAX_VALUE) throw new CorruptException("varint out of range: " + v);
      return (int) v;
    }

    long zigzag() throws CorruptException {
      long z = 0;
      for (int shift = 0; shift < 64; shift += 7) {
        int b = this.u8();
        z |= (long) (b & 0x7F) << shift;
        // Undoes zigzag: 3 gives (1) ^ -(1) = -2, and 2 gives 1.
        if ((b & 0x80) == 0) return (z >>> 1) ^ -(z & 1);
      }
      throw new CorruptException("zigzag too long");
    }

    byte[] bytes(int max) throws CorruptException {
      int n = this.varint();
      // The declared length is checked against max before need, so a bogus huge length fails with
      // its own message and nothing is allocated.
      if (n > max) throw new CorruptException("length " + n + " over " + max);
      need(n);
      byte[] out = Arrays.copyOfRange(buf, pos, pos + n);
      pos += n;
      return out;
    }

    byte[] raw(int n) throws CorruptException {
      need(n);
      byte[] out = Arrays.copyOfRange(buf, pos, pos + n);
      pos += n;
      return out;
    }

    String str(int max) throws CorruptException {
      return new String(this.bytes(max), StandardCharsets.UTF_8);
    }

    UUID uuid() throws CorruptException {
      return new UUID(this.i64(), this.i64());
    }

    int position() {
      return pos;
    }

    boolean atEnd() {
      return pos == end;
    }

    void expectEnd() throws CorruptException {
      // Trailing bytes count as corruption, so a record must be consumed exactly to its end.
      if (pos != end) throw new CorruptException((end - pos) + " unread bytes");
    }
  }
}
