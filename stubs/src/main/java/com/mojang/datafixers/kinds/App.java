// Stand-in for DataFixerUpper's App: the type-constructor application used to type RecordCodecBuilder.
package com.mojang.datafixers.kinds;

/** A value of kind {@code F} holding an {@code A}; here only RecordCodecBuilder implements it. */
public interface App<F, A> {
}
