// Stand-in for Minecraft's ByteBufCodecs: the basic buffer codecs (var-ints, booleans, UTF-8 strings, lists).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    /** 7 bits a byte, low group first, high bit set while more follow. */
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, v) -> {
        long x = v;
        while ((x & ~0x7FL) != 0) { buf.writeByte((int) (x & 0x7F) | 0x80); x >>>= 7; }
        buf.writeByte((int) x);
    }, buf -> {
        long x = 0;
        for (int shift = 0; ; shift += 7) {
            // VAR_INT decodes through this loop, so it accepts up to 10 bytes; Minecraft's VarInt
            // rejects more than 5.
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = buf.readByte();
            x |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return x;
        }
    });
    /** An int as its unsigned 32 bits in VarLong form (1-5 bytes). */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = VAR_LONG.map(Long::intValue, i -> i & 0xFFFFFFFFL);
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    private ByteBufCodecs() {}

    /** A var-int byte length then the UTF-8 bytes; at most {@code maxLength} characters. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int n = VAR_INT.decode(buf);
            if (n < 0 || n > (long) maxLength * 3 || n > buf.readableBytes())
                throw new IllegalStateException("Bad string length " + n);
            String s = buf.readCharSequence(n, StandardCharsets.UTF_8).toString();
            if (s.length() > maxLength) throw new IllegalStateException("String too long (" + s.length() + " > " + maxLength + ")");
            return s;
        });
    }

    /** A var-int size then each element; at most {@code maxSize} elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too long (" + list.size() + " > " + maxSize + ")");
            VAR_INT.encode(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int n = VAR_INT.decode(buf);
            if (n < 0 || n > maxSize) throw new IllegalStateException("List too long (" + n + " > " + maxSize + ")");
            List<V> out = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(codec.decode(buf));
            return out;
        });
    }
}
