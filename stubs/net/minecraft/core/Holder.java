// Stand-in for Minecraft's Holder: a registry entry reference that knows its key and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    Stream<TagKey<T>> tags();

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }

    /** An entry of a registry; equal when registry and value are the same. */
    record Reference<T>(Registry<T> registry, T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return registry.getResourceKey(value); }
        @Override public Stream<TagKey<T>> tags() { return registry.tagsOf(value); }
        @Override public String toString() { return "Reference{" + registry.getKey(value) + "}"; }
    }
}
