// Stand-in for Minecraft's CompoundTag: string-keyed tags in insertion order; toString() is SNBT.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keeps insertion order; the game's CompoundTag uses a HashMap, so its key order, and with it
     * the SNBT text and written bytes, need not follow insertion.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return 10; }

    /**
     * A null tag throws NullPointerException carrying the key here, where the game throws
     * IllegalArgumentException.
     */
    public @Nullable Tag put(String key, Tag tag) { return tags.put(key, Objects.requireNonNull(tag, key)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }

    public @Nullable Tag get(String key) { return tags.get(key); }

    private <V> Optional<V> number(String key, Function<Number, V> f) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(f.apply(n.box())) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key, Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key, Number::longValue); }
    public Optional<Double> getDouble(String key) { return number(key, Number::doubleValue); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public boolean contains(String key) { return tags.containsKey(key); }
    public @Nullable Tag remove(String key) { return tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return c;
    }

    /** Payload: each entry as type id, name, payload; then a 0 byte. */
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (e.getValue().getId() == 0) continue;
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        return tags.entrySet().stream()
                .map(e -> (PLAIN_KEY.matcher(e.getKey()).matches() ? e.getKey() : StringTag.quoteAndEscape(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
