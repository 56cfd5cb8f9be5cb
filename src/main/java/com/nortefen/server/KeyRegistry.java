package com.nortefen.server;

import com.nortefen.core.ledger.Ledger;
import com.nortefen.item.ItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * The two-way map between integer ids and {@link ItemKey}s. Ids are minted through the ledger on
 * first use and rebuilt from the ledger's stored definitions on construction.
 *
 * <p>Definitions that cannot be decoded against the server's registries, or that decode to a key
 * already known under another id, are kept as {@linkplain #opaque() opaque} ids: {@link #key(int)}
 * returns {@code null} for them.
 */
public final class KeyRegistry {
    private final Ledger ledger;
    private final RegistryAccess registries;

    /** The id each known key is stored under. */
    private final Map<ItemKey, Integer> ids = new HashMap<>();
    /** The key stored under each readable id. */
    private final Map<Integer, ItemKey> keys = new HashMap<>();
    /** Ids whose definition the server cannot use. */
    private final Set<Integer> opaque = new TreeSet<>();
    /** item -> the id of its key without a component patch. */
    private final Map<Item, Integer> plain = new HashMap<>();
    /** Every id keyed on each item, in the order they were registered. */
    private final Map<Item, List<Integer>> byItem = new HashMap<>();

    public KeyRegistry(Ledger ledger, RegistryAccess registries) {
        this.ledger = ledger;
        this.registries = registries;

        ledger.definitions().forEach((id, blob) -> {
            // A definition that fails to decode yields null here rather than aborting
            // construction, so one bad entry never hides the rest of the ledger.
            var key = ItemKey.fromDefinition(blob, registries).result().orElse(null);

            // Undecodable definitions, and duplicates of a key already registered, stay opaque.
            if (key == null || ids.containsKey(key)) {
                opaque.add(id);
                return;
            }

            ids.put(key, id);
            keys.put(id, key);
            // Only a key with an empty patch counts as plain, so each item has at most one plain
            // id, the last such key registered.
            if (key.patch().isEmpty()) plain.put(key.item().value(), id);
            byItem.computeIfAbsent(key.item().value(), i -> new ArrayList<>()).add(id);
        });
    }

    /**
     * The key stored under an id, or {@code null} for an id that has none the server can read.
     */
    public @Nullable ItemKey key(int id) {
        return keys.get(id);
    }

    /** The id for a key, minting one for it on first use. Empty when the key will not round-trip. */
    public OptionalInt idFor(ItemKey key) {
        var existing = ids.get(key);
        if (existing != null) return OptionalInt.of(existing);

        var definition = key.definition(registries).result().orElse(null);
        // A key whose definition would not decode back to the same key is refused before the
        // ledger is touched, so no id is minted that the constructor would later mark opaque.
        if (definition == null || !key.roundTrips(registries)) return OptionalInt.empty();

        // The id is minted in the ledger first; the four maps below must be updated exactly as in
        // the constructor so a restart rebuilds the same view.
        int id = ledger.define(definition);
        ids.put(key, id);
        keys.put(id, key);
        if (key.patch().isEmpty()) plain.put(key.item().value(), id);
        byItem.computeIfAbsent(key.item().value(), i -> new ArrayList<>()).add(id);
        return OptionalInt.of(id);
    }

    /** The id for a key, if it already has one. Never mints. */
    public OptionalInt existing(ItemKey key) {
        var id = ids.get(key);
        return id == null ? OptionalInt.empty() : OptionalInt.of(id);
    }

    /** The plain key's id for an item, if that item has one. */
    public OptionalInt plainId(Item item) {
        var id = plain.get(item);
        return id == null ? OptionalInt.empty() : OptionalInt.of(id);
    }

    /** Every id keyed on an item. */
    public List<Integer> keysOf(Item item) {
        // Items never registered get an empty list rather than null.
        return Collections.unmodifiableList(byItem.getOrDefault(item, List.of()));
    }

    public Map<Item, Integer> plainKeys() {
        return Collections.unmodifiableMap(plain);
    }

    /** Ids held in the ledger whose definitions the server cannot use. */
    public Set<Integer> opaque() {
        // Returns a snapshot copy, so later opaque additions are not seen by callers holding the
        // set.
        return Set.copyOf(opaque);
    }
}
