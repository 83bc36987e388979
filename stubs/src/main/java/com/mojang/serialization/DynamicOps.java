// Stand-in for DataFixerUpper's DynamicOps, written for this project from the way the mod calls it.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A tree format (JSON, NBT) that codecs read and write. Maps use string keys and keep their
 * insertion order.
 */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createBoolean(boolean value);
    T createList(Stream<T> values);
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    /** The members of a map value, by key. */
    DataResult<Map<String, T>> getMapEntries(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
}
