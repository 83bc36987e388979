// Stand-in for DataFixerUpper's DynamicOps, written for this project from the way the mod calls it.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A tree format (JSON here) that codecs read and write. Maps use string keys and keep their
 * insertion order.
 */
public interface DynamicOps<T> {
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    /**
     * Map keys are Strings here, while DataFixerUpper's DynamicOps builds maps from keys of type
     * T.
     */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    /** The members of a map value, by key. */
    DataResult<Map<String, T>> getMapEntries(T input);
}
