// Stand-in for Minecraft's RegistryOps: DynamicOps that carry the registry lookup and delegate to the wrapped ops.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> ops;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> ops, HolderLookup.Provider lookup) { this.ops = ops; this.lookup = lookup; }

    public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider lookup) {
        return ops instanceof RegistryOps<T> r ? new RegistryOps<>(r.ops, lookup) : new RegistryOps<>(ops, lookup);
    }

    public HolderLookup.Provider lookup() { return lookup; }

    @Override public T empty() { return ops.empty(); }
    @Override public T createString(String s) { return ops.createString(s); }
    @Override public T createNumeric(Number n) { return ops.createNumeric(n); }
    @Override public T createBoolean(boolean b) { return ops.createBoolean(b); }
    @Override public T createMap(Map<String, T> map) { return ops.createMap(map); }
    @Override public T createList(List<T> list) { return ops.createList(list); }
    @Override public DataResult<String> getStringValue(T t) { return ops.getStringValue(t); }
    @Override public DataResult<Number> getNumberValue(T t) { return ops.getNumberValue(t); }
    @Override public DataResult<Boolean> getBooleanValue(T t) { return ops.getBooleanValue(t); }
    @Override public DataResult<Map<String, T>> getMap(T t) { return ops.getMap(t); }
    @Override public DataResult<List<T>> getList(T t) { return ops.getList(t); }
}
