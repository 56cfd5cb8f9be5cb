// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with var-int, var-long and UTF-8 string helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) { ByteBufCodecs.VAR_INT.encode(this, v); return this; }

    /**
     * Reads up to ten bytes and keeps the low 32 bits, where Minecraft rejects a var-int longer
     * than five bytes.
     */
    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }

    public FriendlyByteBuf writeVarLong(long v) { ByteBufCodecs.VAR_LONG.encode(this, v); return this; }

    public long readVarLong() { return ByteBufCodecs.VAR_LONG.decode(this); }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String s, int maxLength) { ByteBufCodecs.stringUtf8(maxLength).encode(this, s); return this; }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) { return ByteBufCodecs.stringUtf8(maxLength).decode(this); }
}
