// Stand-in for DataFixerUpper's Codec: encodes a value to any DynamicOps form and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    };
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
        public <T> DataResult<String> parse(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    };

    private static <A extends Number> Codec<A> number(Function<Number, A> from) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A v) { return DataResult.success(ops.createNumeric(v)); }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(from); }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    default <B> Codec<B> flatXmap(Function<? super A, ? extends DataResult<? extends B>> to,
            Function<? super B, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B v) {
                return from.apply(v).<A>map(a -> a).flatMap(a -> self.encodeStart(ops, a));
            }
            public <T> DataResult<B> parse(DynamicOps<T> ops, T in) {
                return self.parse(ops, in).flatMap(a -> to.apply(a).<B>map(b -> b));
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }

    default <B> Codec<B> comapFlatMap(Function<? super A, ? extends DataResult<? extends B>> to, Function<? super B, ? extends A> from) {
        return flatXmap(to, b -> DataResult.success(from.apply(b)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
                List<T> out = new ArrayList<>();
                for (A a : list) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return r.mapError(m -> "element " + out.size() + ": " + m);
                    out.add(r.result().orElseThrow());
                }
                return DataResult.success(ops.createList(out));
            }
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T in) {
                return ops.getList(in).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T t : items) {
                        DataResult<A> r = self.parse(ops, t);
                        // Parsing stops at the first bad element and returns no partial list.
                        // DataFixerUpper's list codec goes on through every element and returns
                        // the good ones as a partial result along with the errors.
                        if (r.isError()) return DataResult.error(() -> "element " + out.size() + ": " + r.error().orElseThrow());
                        out.add(r.result().orElse(null));
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : map.entrySet()) {
                    DataResult<String> k = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = values.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> "key " + e.getKey() + ": " + k.error().orElseThrow());
                    if (v.isError()) return v.mapError(m -> "value of " + e.getKey() + ": " + m);
                    out.put(k.result().orElseThrow(), v.result().orElseThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T in) {
                return ops.getMap(in).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> k = keys.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = values.parse(ops, e.getValue());
                        if (k.isError()) return DataResult.error(() -> "key " + e.getKey() + ": " + k.error().orElseThrow());
                        if (v.isError()) return DataResult.error(() -> "value of " + e.getKey() + ": " + v.error().orElseThrow());
                        out.put(k.result().orElseThrow(), v.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    /**
     * Encoding writes the field whenever the value is not null, even when it equals the default.
     * DataFixerUpper leaves a value equal to the default out of the map.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(this, name, true, defaultValue); }
}
