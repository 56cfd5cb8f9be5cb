package com.nortefen.core.ledger;

import java.util.Objects;

/**
 * One account moving one key by a nonzero amount.
 *
 * @param key a positive key id issued by {@link Ledger#define}
 * @param delta negative debits, positive credits
 */
public record Posting(Account account, int key, long delta) {
    public Posting {
        Objects.requireNonNull(account, "account");
        // Zero and negative ids are rejected at construction, matching the ids define() issues
        // starting at 1.
        if (key <= 0) throw new IllegalArgumentException("key ids start at 1: " + key);
        // Zero deltas are rejected, so every posting changes a balance.
        if (delta == 0) throw new IllegalArgumentException("a posting moves something");
    }
}
