// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from named fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of O (its getter and its map codec); the built record is a RecordCodecBuilder&lt;O, O&gt;. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** The record: decodes every field in order then calls the constructor; encodes every field's getter value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<O>() {
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int k = 0; k < values.length; k++) {
                    DataResult<?> r = fields.get(k).codec.decode(ops, input);
                    // Decoding stops at the first failing field and gives no partial record.
                    // DataFixerUpper's record codec decodes every field and combines their errors.
                    if (r.isError()) return DataResult.error(() -> r.error().orElseThrow());
                    values[k] = r.result().orElse(null);
                }
                // A RuntimeException from the constructor becomes an error result here. In
                // DataFixerUpper such an exception propagates to the caller.
                try {
                    return DataResult.success(ctor.apply(values));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }
            public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder f : fields) {
                    DataResult<Map<String, T>> r = f.codec.encode(f.getter.apply(value), ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
        });
    }

    /**
     * Groups stop at eleven fields in this stub. DataFixerUpper's Instance offers group for up to
     * sixteen.
     */
    public static final class Instance<O> {
        public <F1> Products.P1<O,F1> group(RecordCodecBuilder<O,F1> f1) { return new Products.P1<>(List.of(f1)); }
        public <F1,F2> Products.P2<O,F1,F2> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2) { return new Products.P2<>(List.of(f1,f2)); }
        public <F1,F2,F3> Products.P3<O,F1,F2,F3> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3) { return new Products.P3<>(List.of(f1,f2,f3)); }
        public <F1,F2,F3,F4> Products.P4<O,F1,F2,F3,F4> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4) { return new Products.P4<>(List.of(f1,f2,f3,f4)); }
        public <F1,F2,F3,F4,F5> Products.P5<O,F1,F2,F3,F4,F5> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5) { return new Products.P5<>(List.of(f1,f2,f3,f4,f5)); }
        public <F1,F2,F3,F4,F5,F6> Products.P6<O,F1,F2,F3,F4,F5,F6> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5, RecordCodecBuilder<O,F6> f6) { return new Products.P6<>(List.of(f1,f2,f3,f4,f5,f6)); }
        public <F1,F2,F3,F4,F5,F6,F7> Products.P7<O,F1,F2,F3,F4,F5,F6,F7> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5, RecordCodecBuilder<O,F6> f6, RecordCodecBuilder<O,F7> f7) { return new Products.P7<>(List.of(f1,f2,f3,f4,f5,f6,f7)); }
        public <F1,F2,F3,F4,F5,F6,F7,F8> Products.P8<O,F1,F2,F3,F4,F5,F6,F7,F8> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5, RecordCodecBuilder<O,F6> f6, RecordCodecBuilder<O,F7> f7, RecordCodecBuilder<O,F8> f8) { return new Products.P8<>(List.of(f1,f2,f3,f4,f5,f6,f7,f8)); }
        public <F1,F2,F3,F4,F5,F6,F7,F8,F9> Products.P9<O,F1,F2,F3,F4,F5,F6,F7,F8,F9> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5, RecordCodecBuilder<O,F6> f6, RecordCodecBuilder<O,F7> f7, RecordCodecBuilder<O,F8> f8, RecordCodecBuilder<O,F9> f9) { return new Products.P9<>(List.of(f1,f2,f3,f4,f5,f6,f7,f8,f9)); }
        public <F1,F2,F3,F4,F5,F6,F7,F8,F9,F10> Products.P10<O,F1,F2,F3,F4,F5,F6,F7,F8,F9,F10> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5, RecordCodecBuilder<O,F6> f6, RecordCodecBuilder<O,F7> f7, RecordCodecBuilder<O,F8> f8, RecordCodecBuilder<O,F9> f9, RecordCodecBuilder<O,F10> f10) { return new Products.P10<>(List.of(f1,f2,f3,f4,f5,f6,f7,f8,f9,f10)); }
        public <F1,F2,F3,F4,F5,F6,F7,F8,F9,F10,F11> Products.P11<O,F1,F2,F3,F4,F5,F6,F7,F8,F9,F10,F11> group(RecordCodecBuilder<O,F1> f1, RecordCodecBuilder<O,F2> f2, RecordCodecBuilder<O,F3> f3, RecordCodecBuilder<O,F4> f4, RecordCodecBuilder<O,F5> f5, RecordCodecBuilder<O,F6> f6, RecordCodecBuilder<O,F7> f7, RecordCodecBuilder<O,F8> f8, RecordCodecBuilder<O,F9> f9, RecordCodecBuilder<O,F10> f10, RecordCodecBuilder<O,F11> f11) { return new Products.P11<>(List.of(f1,f2,f3,f4,f5,f6,f7,f8,f9,f10,f11)); }
    }
}
