// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from field codecs and getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of record {@code O}: how to read it from {@code O} and how to encode it. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return unbox(builder.apply(new Instance<>())).codec.codec();
    }

    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> app) {
        return (RecordCodecBuilder<O, F>) app;
    }

    /** The kind marker of RecordCodecBuilder. */
    public static final class Mu<O> {
        private Mu() {}
    }

    public static final class Instance<O> implements Applicative<Mu<O>> {
        /**
         * Only two fields can be grouped in this stub; DataFixerUpper's Instance offers group for
         * up to sixteen.
         */
        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A, B, R> App<Mu<O>, R> ap2(BiFunction<A, B, R> function, App<Mu<O>, A> a, App<Mu<O>, B> b) {
            RecordCodecBuilder<O, A> fa = unbox(a);
            RecordCodecBuilder<O, B> fb = unbox(b);
            MapCodec<R> codec = new MapCodec<>() {
                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T map) {
                    // The grouped fields are applied to the record's own constructor, so R is O here.
                    O whole = (O) input;
                    return fa.codec.encode(fa.getter.apply(whole), ops, map)
                            .flatMap(m -> fb.codec.encode(fb.getter.apply(whole), ops, m));
                }

                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    // Decoding stops at the first field that fails here, while DataFixerUpper
                    // reads every field and joins their error messages.
                    return fa.codec.decode(ops, map)
                            .flatMap(x -> fb.codec.decode(ops, map).map(y -> function.apply(x, y)));
                }
            };
            return new RecordCodecBuilder<O, R>(o -> (R) o, codec);
        }
    }
}
