package com.nortefen.core.ledger;

import com.nortefen.core.ReasonCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Holds the balances of real accounts and the key definitions.
 *
 * <p>Transactions go in whole or not at all: every resulting balance is computed
 * first, and the transaction is refused if any would be negative or overflow.
 * Entries are handed out with {@link #pending()} and dropped with
 * {@link #committed} once they are durable.
 *
 * <p>A frozen ledger refuses {@link #apply}; {@link #record} ignores the freeze.
 *
 * <p><b>Fences.</b> A transaction touching an account of a fenced owner is
 * refused, unless it is an escrow return.
 */
public final class Ledger {
    /** One durable step of history. */
    public sealed interface Entry {}

    /** A key id was minted and bound to its serialized form. */
    public record KeyDefined(int key, byte[] definition) implements Entry {
        public KeyDefined { definition = definition.clone(); }

        public byte[] definition() { return definition.clone(); }
    }

    /** A transaction that passed its checks. */
    public record Applied(Txn txn) implements Entry {}

    /**
     * Only real accounts with a nonzero balance appear here; write() drops zero entries and
     * emptied accounts.
     */
    private final Map<Account, Map<Integer, Long>> balances = new HashMap<>();
    private final Map<Integer, byte[]> definitions = new HashMap<>();
    private final List<Entry> pending = new ArrayList<>();
    /** Keys written per account since the last {@link #drainTouched}. */
    private final Map<Account, Set<Integer>> touched = new HashMap<>();
    private int nextKey = 1;
    private @Nullable ReasonCode frozen;
    /** Which owners are fenced. */
    private Predicate<UUID> fence = owner -> false;

    /** Defaults to nobody. */
    public void setFence(Predicate<UUID> fence) {
        this.fence = Objects.requireNonNull(fence, "fence");
    }

    /**
     * {@link ReasonCode#FENCED} if this transaction touches an account of a fenced
     * owner and is not an escrow return; otherwise null.
     */
    private @Nullable ReasonCode fenced(Txn txn) {
        for (Posting p : txn.postings()) {
            UUID owner = p.account().owner();
            if (owner == null || !fence.test(owner)) continue;
            // One fenced owner anywhere in the transaction is enough to refuse it, unless the
            // whole transaction is an escrow return.
            return isEscrowReturn(txn) ? null : ReasonCode.FENCED;
        }
        return null;
    }

    /**
     * Whether this is an {@code ESCROW_BACK} whose escrow legs are all debits and
     * whose other legs are all credits to an account some escrow in it returns to.
     */
    private static boolean isEscrowReturn(Txn txn) {
        if (txn.cause() != Cause.ESCROW_BACK) return false;
        for (Posting p : txn.postings()) {
            Account a = p.account();
            if (a.kind() == Account.Kind.ESCROW) {
                // An escrow return may only take value out of escrow.
                if (p.delta() > 0) return false;
                continue;
            }
            if (p.delta() < 0) return false;
            // The credited account must be the return target of some escrow leg in this same
            // transaction; a credit elsewhere disqualifies the whole transaction.
            boolean returnsHere = false;
            for (Posting q : txn.postings())
                if (q.account().kind() == Account.Kind.ESCROW && q.account().returnTo().equals(a))
                    returnsHere = true;
            if (!returnsHere) return false;
        }
        return true;
    }

    public int define(byte[] definition) {
        Objects.requireNonNull(definition, "definition");
        // Ids are handed out in sequence and never reused, even when the definition bytes repeat.
        int key = nextKey++;
        definitions.put(key, definition.clone());
        pending.add(new KeyDefined(key, definition));
        return key;
    }

    public Outcome apply(Txn txn) {
        // The freeze check comes first, so a frozen ledger reports the freeze reason even for a
        // transaction that would fail other checks.
        if (frozen != null) return Outcome.refused(frozen);
        ReasonCode fencedOff = fenced(txn);
        if (fencedOff != null) return Outcome.refused(fencedOff);
        Outcome checked = check(txn);
        // Checking happens before write(), which is what keeps a transaction all-or-nothing.
        if (!checked.ok()) return checked;
        write(txn);
        pending.add(new Applied(txn));
        return Outcome.OK;
    }

    /**
     * Like {@link #apply}, but not refused when the ledger is frozen. Still
     * atomic, fenced and checked.
     */
    public Outcome record(Txn txn) {
        ReasonCode fencedOff = fenced(txn);
        if (fencedOff != null) return Outcome.refused(fencedOff);
        Outcome checked = check(txn);
        if (!checked.ok()) return checked;
        write(txn);
        pending.add(new Applied(txn));
        return Outcome.OK;
    }

    public Outcome check(Txn txn) {
        for (Posting p : txn.postings()) {
            // Every key must be defined, including keys on pseudo-accounts whose balances are
            // never tracked.
            if (!definitions.containsKey(p.key())) return Outcome.refused(ReasonCode.UNKNOWN_ENTRY);
        }
        Map<Account, Map<Integer, Long>> next = nextBalances(txn);
        // Overflow is reported before negatives, so the first reason given is OVERFLOW.
        if (next == null) return Outcome.refused(ReasonCode.OVERFLOW);
        for (Map<Integer, Long> m : next.values())
            for (long v : m.values()) if (v < 0) return Outcome.refused(ReasonCode.INSUFFICIENT);
        return Outcome.OK;
    }

    /** Apply an entry being re-read from durable history. Logic errors throw — history cannot be repaired by accepting it. */
    public void replay(Entry entry) {
        switch (entry) {
            case KeyDefined d -> {
                if (definitions.containsKey(d.key())) throw new IllegalStateException("key " + d.key() + " defined twice");
                definitions.put(d.key(), d.definition());
                // Keeps later define() calls from reusing ids that appear in history.
                nextKey = Math.max(nextKey, d.key() + 1);
            }
            case Applied a -> {
                // Replay skips the freeze and fence checks on purpose: history records what was
                // accepted at the time it was accepted.
                Outcome o = check(a.txn());
                if (!o.ok()) throw new IllegalStateException("committed transaction no longer applies: " + o.refused());
                write(a.txn());
            }
        }
    }

    /** Seed an empty ledger from a snapshot. */
    public void restore(Map<Integer, byte[]> defs, Map<Account, Map<Integer, Long>> snapshotBalances, int nextKeyId) {
        if (!balances.isEmpty() || !definitions.isEmpty()) throw new IllegalStateException("restore into an empty ledger only");
        defs.forEach((k, v) -> definitions.put(k, v.clone()));
        snapshotBalances.forEach((a, m) -> {
            if (!a.isReal()) throw new IllegalArgumentException("snapshot balance on pseudo-account " + a);
            Map<Integer, Long> copy = new HashMap<>();
            m.forEach((k, v) -> {
                if (v < 0) throw new IllegalArgumentException("negative snapshot balance " + a + " " + k);
                // Zero balances are dropped, so the map holds the same shape write() maintains.
                if (v != 0) copy.put(k, v);
            });
            if (!copy.isEmpty()) balances.put(a, copy);
        });
        // Taken as given; it is not checked against the keys in defs.
        nextKey = nextKeyId;
    }

    /**
     * What every touched real balance would read, without changing anything. Null
     * on overflow, so an overflowing balance is refused rather than wrapped.
     */
    private @Nullable Map<Account, Map<Integer, Long>> nextBalances(Txn txn) {
        Map<Account, Map<Integer, Long>> next = new LinkedHashMap<>();
        try {
            for (Posting p : txn.postings()) {
                // Pseudo-accounts are skipped, so inventory, world and recovered can go negative
                // without limit.
                if (!p.account().isReal()) continue;
                Map<Integer, Long> m = next.computeIfAbsent(p.account(), a -> new HashMap<>());
                // Repeated postings to the same account and key build on the running value.
                // Example: a balance of 5 with postings -3 and -4 yields -2 and is refused, even
                // though each posting alone would fit.
                long base = m.containsKey(p.key()) ? m.get(p.key()) : balance(p.account(), p.key());
                // addExact throws instead of wrapping; the catch below turns that into a null
                // result.
                m.put(p.key(), Math.addExact(base, p.delta()));
            }
            return next;
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    private void write(Txn txn) {
        // Non-null because write() runs only after check() has passed for the same transaction and
        // state.
        Map<Account, Map<Integer, Long>> next = Objects.requireNonNull(nextBalances(txn));
        next.forEach((account, m) -> {
            Map<Integer, Long> held = balances.computeIfAbsent(account, a -> new HashMap<>());
            Set<Integer> marks = touched.computeIfAbsent(account, a -> new HashSet<>());
            m.forEach((key, value) -> {
                // A balance that lands on zero is removed rather than stored.
                if (value == 0L) held.remove(key); else held.put(key, value);
                // A key is marked even when its new balance is zero, so a drain reports it as
                // cleared.
                marks.add(key);
            });
            if (held.isEmpty()) balances.remove(account);
        });
    }

    /**
     * Hand over the keys written per account since the last drain and forget them.
     */
    public Map<Account, Set<Integer>> drainTouched() {
        if (touched.isEmpty()) return Map.of();
        // The outer map is copied, but the sets inside are the same objects the ledger held.
        Map<Account, Set<Integer>> out = new HashMap<>(touched);
        touched.clear();
        return out;
    }

    public long balance(Account account, int key) {
        Map<Integer, Long> m = balances.get(account);
        if (m == null) return 0L;
        Long v = m.get(key);
        return v == null ? 0L : v;
    }

    public Map<Integer, Long> balances(Account account) {
        Map<Integer, Long> m = balances.get(account);
        return m == null ? Map.of() : Collections.unmodifiableMap(m);
    }

    public List<Account> accounts() {
        List<Account> out = new ArrayList<>(balances.keySet());
        // Sorted by id string so the listing is stable between runs.
        out.sort((a, b) -> a.id().compareTo(b.id()));
        return out;
    }

    /**
     * The sum of this key across every real account. Uses checked addition.
     */
    public long total(int key) {
        long sum = 0;
        for (Map<Integer, Long> m : balances.values()) {
            Long v = m.get(key);
            // Can throw ArithmeticException when the sum across accounts exceeds a long, even
            // though each balance fits.
            if (v != null) sum = Math.addExact(sum, v);
        }
        return sum;
    }

    public byte @Nullable [] definition(int key) {
        byte[] d = definitions.get(key);
        return d == null ? null : d.clone();
    }

    public Map<Integer, byte[]> definitions() {
        Map<Integer, byte[]> out = new TreeMap<>();
        definitions.forEach((k, v) -> out.put(k, v.clone()));
        return out;
    }

    /** A copy of the definitions map; the arrays themselves are shared, not cloned. */
    public Map<Integer, byte[]> definitionsShared() {
        return new HashMap<>(definitions);
    }

    public int nextKeyId() {
        return nextKey;
    }

    public List<Entry> pending() {
        return List.copyOf(pending);
    }

    /** Forget the first {@code count} pending entries. */
    public void committed(int count) {
        if (count > pending.size()) throw new IllegalArgumentException("committed " + count + " of " + pending.size());
        // Entries are dropped from the front, so callers must commit in the same order pending()
        // returned them.
        pending.subList(0, count).clear();
    }

    public @Nullable ReasonCode frozen() {
        return frozen;
    }

    public void freeze(ReasonCode why) {
        this.frozen = Objects.requireNonNull(why);
    }

    public void unfreeze() {
        this.frozen = null;
    }
}
