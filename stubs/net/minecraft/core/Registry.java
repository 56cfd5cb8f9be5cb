// Stand-in for Minecraft's Registry: ids, numeric ids, keys, holders and tags of registered values.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new HashMap<>();
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> keys = new HashMap<>();
    private final Map<T, Set<TagKey<T>>> tags = new HashMap<>();
    /**
     * Unlike the game, where the registries are filled up front at startup, content here registers
     * lazily on first access.
     */
    private @Nullable Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** {@code bootstrap} registers the built-in content; it runs once, before the first use of this registry. */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    /**
     * The field is cleared before the bootstrap runs, so the bootstrap's own register calls
     * re-enter ready() without running it twice.
     */
    private Registry<T> ready() {
        Runnable b = bootstrap;
        bootstrap = null;
        if (b != null) b.run();
        return this;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    /**
     * Unlike the game, there is no freezing here, so registering at any time succeeds unless the
     * key or value is already taken.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.ready();
        if (registry.byKey.containsKey(key.identifier()) || registry.ids.containsKey(value))
            throw new IllegalStateException("Already registered: " + key);
        registry.ids.put(value, registry.byId.size());
        registry.byId.add(value);
        registry.byKey.put(key.identifier(), value);
        registry.keys.put(value, key);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public @Nullable Identifier getKey(T value) {
        ResourceKey<T> k = ready().keys.get(value);
        return k == null ? null : k.identifier();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(ready().keys.get(value)); }

    /** Numeric id, -1 when absent. */
    public int getId(T value) { return ready().ids.getOrDefault(value, -1); }

    public @Nullable T byId(int id) { return id >= 0 && id < ready().byId.size() ? byId.get(id) : null; }

    public @Nullable T getValue(Identifier id) { return ready().byKey.get(id); }

    public @Nullable T getValue(ResourceKey<T> key) { return ready().byKey.get(key.identifier()); }

    public boolean containsKey(Identifier id) { return ready().byKey.containsKey(id); }

    public Holder<T> wrapAsHolder(T value) { return new Holder.Reference<>(this, value); }

    public Stream<T> stream() { return ready().byId.stream(); }

    public Set<Identifier> keySet() { return ready().byKey.keySet(); }

    public int size() { return ready().byId.size(); }

    /** Host operation: binds a tag to values (what data packs do in the game). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        for (T v : values) tags.computeIfAbsent(v, k -> new LinkedHashSet<>()).add(tag);
    }

    public Stream<TagKey<T>> tagsOf(T value) { return ready().tags.getOrDefault(value, Set.of()).stream(); }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
