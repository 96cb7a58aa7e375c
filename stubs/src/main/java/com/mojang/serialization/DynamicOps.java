// Stand-in for DataFixerUpper's DynamicOps: reads and writes one tree format (the stand-in has only JSON).
package com.mojang.serialization;

import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T emptyMap();

    /** Returns a copy of {@code map} with {@code key} set to {@code value}. */
    T set(T map, String key, T value);

    DataResult<T> get(T map, String key);

    /** Copies a tree of this format into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
