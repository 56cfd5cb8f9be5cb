// Stand-in for Minecraft's DataComponentPatch: components set or removed relative to an item's prototype.
package net.minecraft.core.component;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Saved form: a map "ns:path" -> value, and "!ns:path" -> {} for a removed component; transient ones are left out. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) { return write(ops, patch, false); }

        @Override public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
                for (var e : map.entrySet()) {
                    boolean removed = e.getKey().startsWith("!");
                    String id = removed ? e.getKey().substring(1) : e.getKey();
                    Identifier key = Identifier.tryParse(id);
                    DataComponentType<?> type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(key);
                    if (type == null) return DataResult.error(() -> "Unknown component: " + id);
                    DataResult<?> v = removed ? DataResult.success(0) : type.codec().parse(ops, e.getValue());
                    if (v.error().isPresent()) return DataResult.error(() -> id + ": " + v.error().get());
                    out.put(type, removed ? Optional.empty() : v.result());
                }
                return DataResult.success(new DataComponentPatch(out));
            });
        }
    };

    /** Wire form: the saved form, transient components included, as JSON text. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            (buf, patch) -> buf.writeUtf(write(JsonOps.INSTANCE, patch, true).getOrThrow(IllegalStateException::new).toString(), 1 << 21),
            buf -> CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf(1 << 21))).getOrThrow(IllegalStateException::new));

    private final Map<DataComponentType<?>, Optional<?>> entries;

    /** Entries: a present value sets the component, an empty Optional removes it. */
    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) { this.entries = Map.copyOf(entries); }

    public Map<DataComponentType<?>, Optional<?>> entries() { return entries; }

    /** The patch without the entries whose type matches. */
    public DataComponentPatch forget(Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(entries);
        kept.keySet().removeIf(drop);
        return kept.size() == entries.size() ? this : new DataComponentPatch(kept);
    }

    public boolean isEmpty() { return entries.isEmpty(); }

    private static <T> DataResult<T> write(DynamicOps<T> ops, DataComponentPatch patch, boolean withTransient) {
        Map<String, T> out = new LinkedHashMap<>();
        var sorted = patch.entries.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().toString())).toList();
        for (var e : sorted) {
            if (e.getKey().isTransient() && !withTransient) continue;
            String id = e.getKey().toString();
            if (e.getValue().isEmpty()) { out.put("!" + id, ops.createMap(Map.of())); continue; }
            DataResult<T> v = encodeValue(ops, e.getKey(), e.getValue().get());
            if (v.error().isPresent()) return DataResult.error(() -> id + ": " + v.error().get());
            out.put(id, v.result().orElseThrow());
        }
        return DataResult.success(ops.createMap(out));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && entries.equals(p.entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    @Override public String toString() { return entries.toString(); }
}
