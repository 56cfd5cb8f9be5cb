/*
 * Builds immutable transactions that sum to zero per key: the constructor copies the postings and
 * rejects empty, oversized or unbalanced lists, so every Txn that exists balances. Callers use
 * move for one two-posting transfer, or gather moves in a Builder whose build runs the same
 * checks.
 */
package com.nortefen.core.ledger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Postings that balance to zero per key. An unbalanced transaction is a program error, not a runtime condition. */
public record Txn(Cause cause, List<Posting> postings) {
    /** Largest number of postings a transaction may hold. */
    public static final int MAX_POSTINGS = 4096;

    public Txn {
        Objects.requireNonNull(cause, "cause");
        // Copying first keeps later checks valid even if the caller changes its list; List.copyOf
        // also rejects null elements.
        postings = List.copyOf(postings);
        if (postings.isEmpty()) throw new IllegalArgumentException("a transaction moves something");
        if (postings.size() > MAX_POSTINGS)
            throw new IllegalArgumentException("too many postings: " + postings.size());
        Map<Integer, Long> sums = new HashMap<>();
        // addExact throws instead of wrapping, so an overflowing sum can't pass as zero.
        for (Posting p : postings) sums.merge(p.key(), p.delta(), Math::addExact);
        sums.forEach((key, sum) -> {
            // Example: postings of -5 and +3 on key 7 leave a sum of -2, so construction fails.
            if (sum != 0) throw new IllegalArgumentException("key " + key + " does not balance: " + sum);
        });
    }

    public static Builder builder(Cause cause) {
        return new Builder(cause);
    }

    /** A two-posting transaction moving {@code count} of a key from one account to another. */
    public static Txn move(Cause cause, Account from, Account to, int key, long count) {
        if (count <= 0) throw new IllegalArgumentException("move a positive count: " + count);
        return new Txn(cause, List.of(new Posting(from, key, -count), new Posting(to, key, count)));
    }

    public static final class Builder {
        private final Cause cause;
        private final List<Posting> postings = new ArrayList<>();

        private Builder(Cause cause) {
            this.cause = cause;
        }

        public Builder move(Account from, Account to, int key, long count) {
            // Each move adds a matching debit and credit, so the postings always balance; build
            // still fails past MAX_POSTINGS, that is after 2048 moves.
            if (count <= 0) throw new IllegalArgumentException("move a positive count: " + count);
            postings.add(new Posting(from, key, -count));
            postings.add(new Posting(to, key, count));
            return this;
        }

        public boolean isEmpty() {
            return postings.isEmpty();
        }

        public int size() {
            return postings.size();
        }

        public Txn build() {
            return new Txn(cause, postings);
        }
    }
}
