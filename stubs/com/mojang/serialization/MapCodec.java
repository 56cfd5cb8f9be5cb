// Stand-in for DataFixerUpper's MapCodec: reads and writes some named entries of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Puts this codec's entries for {@code value} into {@code out}. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(getter, this); }

    /** One named entry; an optional one takes {@code fallback} when absent, but fails when present and bad. */
    static <A> MapCodec<A> field(Codec<A> codec, String name, boolean optional, A fallback) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                if (v == null) return optional ? DataResult.success(fallback) : DataResult.error(() -> "No key " + name);
                return codec.parse(ops, v).mapError(m -> name + ": " + m);
            }
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                // Only null is left out; DataFixerUpper's optionalFieldOf also leaves out a value
                // equal to the default.
                if (value == null && optional) return DataResult.success(out);
                return codec.encodeStart(ops, value).mapError(m -> name + ": " + m).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m));
            }
        };
    }
}
