// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags (booleans as bytes).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }
    public Tag createString(String v) { return StringTag.valueOf(v); }
    public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    /**
     * Picks the tag type from the boxed Number's class, so an Integer gives an IntTag. Minecraft's
     * NbtOps makes a DoubleTag from any Number here.
     */
    public Tag createNumeric(Number v) {
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Long l) return LongTag.valueOf(l);
        if (v instanceof Byte b) return ByteTag.valueOf(b);
        if (v instanceof Short s) return ShortTag.valueOf(s);
        if (v instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(v.doubleValue());
    }

    public Tag createMap(Map<String, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach(c::put);
        return c;
    }

    public Tag createList(List<Tag> list) {
        ListTag l = new ListTag();
        l.addAll(list);
        return l;
    }

    public DataResult<String> getStringValue(Tag in) {
        return in instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + in);
    }

    public DataResult<Number> getNumberValue(Tag in) {
        return in instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + in);
    }

    public DataResult<Boolean> getBooleanValue(Tag in) {
        return in instanceof NumericTag n ? DataResult.success(n.box().byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + in);
    }

    public DataResult<Map<String, Tag>> getMap(Tag in) {
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + in);
        Map<String, Tag> m = new LinkedHashMap<>();
        for (String k : c.keySet()) m.put(k, c.get(k));
        return DataResult.success(m);
    }

    public DataResult<List<Tag>> getList(Tag in) {
        return in instanceof ListTag l ? DataResult.success(new ArrayList<>(l)) : DataResult.error(() -> "Not a list: " + in);
    }
}
