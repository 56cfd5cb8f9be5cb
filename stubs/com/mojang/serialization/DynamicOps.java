// Stand-in for DataFixerUpper's DynamicOps: the primitive, map (string keys, order kept) and list views a Codec reads and writes.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createString(String value);
    T createNumeric(Number value);
    T createBoolean(boolean value);
    T createMap(Map<String, T> map);
    T createList(List<T> list);
    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<Map<String, T>> getMap(T input);
    DataResult<List<T>> getList(T input);
}
