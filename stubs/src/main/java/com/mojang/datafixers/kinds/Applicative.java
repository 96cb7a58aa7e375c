// Stand-in for DataFixerUpper's Applicative: combines App values (here: record fields of a codec).
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;

public interface Applicative<F> {
    <A, B, R> App<F, R> ap2(BiFunction<A, B, R> function, App<F, A> a, App<F, B> b);
}
