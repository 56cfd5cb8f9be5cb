package com.nortefen.core.ledger;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A place a balance can live.
 *
 * <p>Real accounts ({@code SHARED}, {@code PERSONAL}, {@code ESCROW}) hold value
 * the ledger tracks; inventories, the world and {@link #RECOVERED} are
 * pseudo-accounts whose balances the ledger does not keep.
 *
 * <p>Escrow is an account with a {@code source}: {@code SHARED} or
 * {@code PERSONAL}, which decides where it returns to.
 */
public record Account(Kind kind, @Nullable UUID owner, @Nullable String place,
        Account.@Nullable Kind source) {

    /**
     * Kind order and tags feed account ids; a tag must stay unique, since parse maps a tag back to
     * its kind by first match.
     */
    public enum Kind {
        SHARED(true, "S"),
        PERSONAL(true, "P"),
        ESCROW(true, "E"),
        INV(false, "I"),
        WORLD(false, "W"),
        RECOVERED(false, "R");

        final boolean real;
        final String tag;

        Kind(boolean real, String tag) {
            this.real = real;
            this.tag = tag;
        }
    }

    public static final Account SHARED = new Account(Kind.SHARED, null, null, null);
    public static final Account WORLD = new Account(Kind.WORLD, null, null, null);
    public static final Account RECOVERED = new Account(Kind.RECOVERED, null, null, null);

    public Account {
        Objects.requireNonNull(kind, "kind");
        // Personal, escrow and inventory accounts need an owner; shared, world and recovered must
        // have none.
        boolean owned = kind == Kind.PERSONAL || kind == Kind.ESCROW || kind == Kind.INV;
        if (owned != (owner != null)) throw new IllegalArgumentException(kind + " owner " + owner);
        // Escrow alone carries a place and a source, and must carry both.
        if ((kind == Kind.ESCROW) != (place != null && source != null))
            throw new IllegalArgumentException(kind + " place " + place + " source " + source);
        if (source != null && source != Kind.SHARED && source != Kind.PERSONAL)
            throw new IllegalArgumentException("escrow returns only to SHARED or PERSONAL, not " + source);
        // A place may not contain '/', because id() joins fields with '/' and parse splits on it;
        // an empty place would make an id parse into a different account.
        if (place != null && (place.isEmpty() || place.indexOf('/') >= 0))
            throw new IllegalArgumentException("place must be a non-empty word without '/': " + place);
    }

    public static Account personal(UUID owner) {
        return new Account(Kind.PERSONAL, owner, null, null);
    }

    public static Account inventory(UUID owner) {
        return new Account(Kind.INV, owner, null, null);
    }

    public static Account escrow(UUID owner, String place, Kind source) {
        return new Account(Kind.ESCROW, owner, place, source);
    }

    /** Real accounts hold value; inventories, the world and recovered do not. */
    public boolean isReal() {
        return kind.real;
    }

    /** Where an escrow returns to: the shared account or its owner's personal one. */
    public Account returnTo() {
        if (kind != Kind.ESCROW) throw new IllegalStateException("only escrow returns: " + this);
        // A shared-source escrow returns to the single shared account, so its owner is ignored
        // here.
        return source == Kind.SHARED ? SHARED : personal(owner);
    }

    /** The account's id: {@code S}, {@code W}, {@code R}, {@code P/<uuid>}, {@code I/<uuid>}, or {@code E/<uuid>/<place>/<source>}. */
    public String id() {
        return switch (kind) {
            case SHARED, WORLD, RECOVERED -> kind.tag;
            case PERSONAL, INV -> kind.tag + "/" + owner;
            // Example: an escrow with source SHARED at place "vault" reads E/<uuid>/vault/S.
            case ESCROW -> kind.tag + "/" + owner + "/" + place + "/" + source.tag;
        };
    }

    /**
     * Inverse of id(). Throws IllegalArgumentException on an unknown tag, a wrong part count or a
     * malformed UUID, and the constructor rechecks the parsed fields.
     */
    public static Account parse(String id) {
        // The -1 limit keeps trailing empty parts, so "P/" gives two parts and fails on the UUID
        // rather than being taken as a one-part id.
        String[] p = id.split("/", -1);
        Kind kind = byTag(p[0]);
        return switch (kind) {
            case SHARED, WORLD, RECOVERED -> {
                if (p.length != 1) throw new IllegalArgumentException("bad account id " + id);
                yield new Account(kind, null, null, null);
            }
            case PERSONAL, INV -> {
                if (p.length != 2) throw new IllegalArgumentException("bad account id " + id);
                yield new Account(kind, UUID.fromString(p[1]), null, null);
            }
            case ESCROW -> {
                if (p.length != 4) throw new IllegalArgumentException("bad account id " + id);
                yield new Account(kind, UUID.fromString(p[1]), p[2], byTag(p[3]));
            }
        };
    }

    private static Kind byTag(String tag) {
        for (Kind k : Kind.values()) if (k.tag.equals(tag)) return k;
        throw new IllegalArgumentException("unknown account kind " + tag);
    }

    @Override
    public String toString() {
        return id();
    }
}
