// Stand-in for Minecraft's DataComponentMap: an immutable set of component values (an item's prototype).
package net.minecraft.core.component;

import java.util.Map;
import org.jspecify.annotations.Nullable;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> values;

    /**
     * A concrete class built from a plain map here; in the game DataComponentMap is an interface
     * filled through its builder.
     */
    public DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = Map.copyOf(values); }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && values.equals(m.values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
