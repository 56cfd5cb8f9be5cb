// Stand-in for Minecraft's NbtIo: gzip binary NBT (root: type id 10, empty name, compound payload).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new GZIPOutputStream(out))) {
            d.writeByte(10);
            d.writeUTF("");
            tag.write(d);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (d.readByte() != 10) throw new IOException("root tag is not a compound");
        d.readUTF();
        return (CompoundTag) read((byte) 10, d, accounter, 0);
    }

    private static Tag read(byte id, DataInput in, NbtAccounter acc, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        // Charges a flat 8 bytes per tag, plus 2 per string or key character, against the
        // accounter.
        acc.accountBytes(8);
        switch (id) {
            case 1: return ByteTag.valueOf(in.readByte());
            case 2: return ShortTag.valueOf(in.readShort());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 8: {
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case 9: {
                int n = in.readInt();
                if (n < 0) throw new IOException("negative list length " + n);
                ListTag list = new ListTag();
                // Reads a type id before each element. In real binary NBT, one element type id
                // comes before the length, and the elements carry no ids of their own.
                for (int i = 0; i < n; i++) list.add(read(in.readByte(), in, acc, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    acc.accountBytes(2L * key.length());
                    tag.put(key, read(t, in, acc, depth + 1));
                }
                return tag;
            }
            // Byte, int and long arrays (ids 7, 11 and 12) land here and fail, though real NBT and
            // Minecraft's NbtIo read them.
            default: throw new IOException("unknown tag type " + id);
        }
    }
}
