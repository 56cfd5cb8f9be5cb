// Stand-in for DataFixerUpper's Products: the field groups RecordCodecBuilder.Instance.group returns.
package com.mojang.datafixers;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public interface Products {
    abstract class Base<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        Base(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }
        RecordCodecBuilder<O, O> build(Function<Object[], O> ctor) { return RecordCodecBuilder.combine(fields, ctor); }
    }

    final class P1<O,F1> extends Base<O> {
        public P1(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        /**
         * The instance argument is ignored and a RecordCodecBuilder comes back directly, where
         * DataFixerUpper's apply takes an Applicative and returns an App; field values are passed
         * in group order with unchecked casts.
         */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function<F1,O> f) { return build(a -> f.apply((F1) a[0])); }
    }
    final class P2<O,F1,F2> extends Base<O> {
        public P2(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, BiFunction<F1,F2,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1])); }
    }
    final class P3<O,F1,F2,F3> extends Base<O> {
        public P3(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function3<F1,F2,F3,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2])); }
    }
    final class P4<O,F1,F2,F3,F4> extends Base<O> {
        public P4(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function4<F1,F2,F3,F4,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3])); }
    }
    final class P5<O,F1,F2,F3,F4,F5> extends Base<O> {
        public P5(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function5<F1,F2,F3,F4,F5,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4])); }
    }
    final class P6<O,F1,F2,F3,F4,F5,F6> extends Base<O> {
        public P6(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function6<F1,F2,F3,F4,F5,F6,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4],(F6) a[5])); }
    }
    final class P7<O,F1,F2,F3,F4,F5,F6,F7> extends Base<O> {
        public P7(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function7<F1,F2,F3,F4,F5,F6,F7,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4],(F6) a[5],(F7) a[6])); }
    }
    final class P8<O,F1,F2,F3,F4,F5,F6,F7,F8> extends Base<O> {
        public P8(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function8<F1,F2,F3,F4,F5,F6,F7,F8,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4],(F6) a[5],(F7) a[6],(F8) a[7])); }
    }
    final class P9<O,F1,F2,F3,F4,F5,F6,F7,F8,F9> extends Base<O> {
        public P9(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function9<F1,F2,F3,F4,F5,F6,F7,F8,F9,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4],(F6) a[5],(F7) a[6],(F8) a[7],(F9) a[8])); }
    }
    final class P10<O,F1,F2,F3,F4,F5,F6,F7,F8,F9,F10> extends Base<O> {
        public P10(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function10<F1,F2,F3,F4,F5,F6,F7,F8,F9,F10,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4],(F6) a[5],(F7) a[6],(F8) a[7],(F9) a[8],(F10) a[9])); }
    }
    final class P11<O,F1,F2,F3,F4,F5,F6,F7,F8,F9,F10,F11> extends Base<O> {
        public P11(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> i, Function11<F1,F2,F3,F4,F5,F6,F7,F8,F9,F10,F11,O> f) { return build(a -> f.apply((F1) a[0],(F2) a[1],(F3) a[2],(F4) a[3],(F5) a[4],(F6) a[5],(F7) a[6],(F8) a[7],(F9) a[8],(F10) a[9],(F11) a[10])); }
    }
}
