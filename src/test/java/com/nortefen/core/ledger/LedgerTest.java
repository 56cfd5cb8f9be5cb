/*
 * Tests the in-memory ledger, where a transaction is a set of postings that balances per key and
 * is applied whole or refused with a ReasonCode. Each test gets a fresh Ledger with one key k,
 * funded from WORLD through fund. apply honours a freeze, while record skips only the freeze. An
 * owner fence refuses everything but a true escrow return. Account id parsing and Txn construction
 * checks close it out.
 */
package com.nortefen.core.ledger;

import static com.nortefen.core.ledger.Account.SHARED;
import static com.nortefen.core.ledger.Account.WORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.core.ReasonCode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LedgerTest {
    private static final UUID U = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID V = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    private final Ledger ledger = new Ledger();
    /**
     * Relies on field order: ledger is built first, and JUnit makes a new instance per test, so k
     * is the first key of a fresh ledger in every test.
     */
    private final int k = ledger.define(new byte[] {1});

    private void fund(Account to, long n) {
        assertTrue(ledger.apply(Txn.move(Cause.TEST, WORLD, to, k, n)).ok());
    }

    @Test
    void aRefusedTransactionChangesNothing() {
        Account p = Account.personal(U);
        fund(SHARED, 5);
        // The balance is one below the maximum, so a credit of 2 would overflow.
        fund(p, Long.MAX_VALUE - 1);
        // Cleared here so that the empty map at the end shows the refused transactions touched
        // nothing.
        ledger.drainTouched();
        int pending = ledger.pending().size();
        // Each debit alone fits the balance of 5; together they do not.
        Txn insufficient = Txn.builder(Cause.WITHDRAW)
                .move(SHARED, Account.inventory(U), k, 3).move(SHARED, Account.inventory(U), k, 4).build();
        // The first leg alone is fine and the second would overflow p; SHARED staying at 5 shows
        // the first leg was not kept either.
        Txn overflow = Txn.builder(Cause.DEPOSIT).move(SHARED, WORLD, k, 1).move(WORLD, p, k, 2).build();
        // An undefined key is refused even on pseudo-accounts, whose balances are not kept.
        Txn unknown = Txn.builder(Cause.PICKUP).move(SHARED, WORLD, k, 1).move(WORLD, Account.inventory(U), 99, 1).build();

        assertEquals(ReasonCode.INSUFFICIENT, ledger.apply(insufficient).refused());
        assertEquals(ReasonCode.INSUFFICIENT, ledger.record(insufficient).refused());
        assertEquals(ReasonCode.OVERFLOW, ledger.apply(overflow).refused());
        assertEquals(ReasonCode.UNKNOWN_ENTRY, ledger.apply(unknown).refused());

        assertEquals(5, ledger.balance(SHARED, k));
        assertEquals(Long.MAX_VALUE - 1, ledger.balance(p, k));
        // Refused transactions add nothing to pending.
        assertEquals(pending, ledger.pending().size());
        assertEquals(Map.of(), ledger.drainTouched());
    }

    @Test
    void aFrozenLedgerRefusesApplyButTakesRecord() {
        ledger.freeze(ReasonCode.DEGRADED);
        Txn in = Txn.move(Cause.DEPOSIT, WORLD, SHARED, k, 4);
        // apply returns the freeze reason as its refusal.
        assertEquals(ReasonCode.DEGRADED, ledger.apply(in).refused());
        assertEquals(0, ledger.balance(SHARED, k));

        assertTrue(ledger.record(in).ok());
        assertEquals(4, ledger.balance(SHARED, k));
        // record skips only the freeze, not the checks.
        assertEquals(ReasonCode.INSUFFICIENT, ledger.record(Txn.move(Cause.WITHDRAW, SHARED, WORLD, k, 5)).refused());
        // A successful record leaves the freeze in place.
        assertEquals(ReasonCode.DEGRADED, ledger.frozen());
    }

    @Test
    void aFencedOwnerPassesOnlyATrueEscrowReturn() {
        Account mine = Account.personal(U);
        Account vault = Account.escrow(U, "vault", Account.Kind.PERSONAL);
        fund(mine, 10);
        fund(vault, 10);
        fund(Account.personal(V), 10);
        // The fence is a predicate on the owner's UUID; U::equals fences U only.
        ledger.setFence(U::equals);

        List<Txn> refused = List.of(
                Txn.move(Cause.WITHDRAW, mine, Account.inventory(U), k, 1),
                // Touching the fenced owner only as the credited side still counts.
                Txn.move(Cause.TRANSFER, Account.personal(V), mine, k, 1),
                // Escrow out to its own return target, but not marked as a return.
                Txn.move(Cause.TRANSFER, vault, mine, k, 1),
                // A return into an account this escrow does not return to.
                Txn.move(Cause.ESCROW_BACK, vault, SHARED, k, 1),
                // A "return" that also moves value into another escrow.
                Txn.builder(Cause.ESCROW_BACK).move(vault, Account.escrow(U, "safe", Account.Kind.PERSONAL), k, 1)
                        .move(vault, mine, k, 1).build());
        for (Txn t : refused) {
            // The transaction's text in the assertion message names the failing case.
            assertEquals(ReasonCode.FENCED, ledger.apply(t).refused(), t.toString());
            assertEquals(ReasonCode.FENCED, ledger.record(t).refused(), t.toString());
        }
        assertEquals(10, ledger.balance(mine, k));
        assertEquals(10, ledger.balance(vault, k));

        // A return from the vault to U's personal account under ESCROW_BACK passes, giving 10 + 4
        // = 14.
        assertTrue(ledger.apply(Txn.move(Cause.ESCROW_BACK, vault, mine, k, 4)).ok());
        assertEquals(14, ledger.balance(mine, k));
        // An unfenced owner is untouched by the fence.
        assertTrue(ledger.apply(Txn.move(Cause.WITHDRAW, Account.personal(V), WORLD, k, 1)).ok());
    }

    @Test
    void drainTouchedHandsOverWrittenRealKeysOnce() {
        // A second key, so the drained map can show different key sets per account.
        int k2 = ledger.define(new byte[] {2});
        fund(SHARED, 3);
        ledger.drainTouched();
        assertTrue(ledger.apply(Txn.builder(Cause.TEST)
                .move(SHARED, WORLD, k, 3).move(WORLD, Account.personal(U), k2, 1).build()).ok());
        // SHARED emptied is still reported; WORLD, a pseudo-account, never is.
        assertEquals(Map.of(SHARED, Set.of(k), Account.personal(U), Set.of(k2)), ledger.drainTouched());
        assertEquals(Map.of(), ledger.drainTouched());
        // Only U's personal account is listed here, not SHARED (now at zero) or WORLD.
        assertEquals(List.of(Account.personal(U)), ledger.accounts());
    }

    @Test
    void accountIdsRoundTripAndBadIdsAreRefused() {
        // Every kind of account built here must come back unchanged from id() then parse.
        for (Account a : List.of(SHARED, WORLD, Account.RECOVERED, Account.personal(U), Account.inventory(U),
                Account.escrow(U, "vault", Account.Kind.SHARED), Account.escrow(U, "v-2", Account.Kind.PERSONAL)))
            assertEquals(a, Account.parse(a.id()), a.id());

        // These ids are refused: empty, unknown or bare prefixes, WORLD with an owner, a malformed
        // UUID, extra or missing segments, and escrow kinds that are unknown, not allowed or
        // repeated.
        for (String bad : List.of("", "X", "S/", "W/" + U, "P", "P/", "P/not-a-uuid", "I/" + U + "/x",
                "E/" + U + "/vault", "E/" + U + "//S", "E/" + U + "/vault/I", "E/" + U + "/vault/Q",
                "E/" + U + "/vault/S/S"))
            assertThrows(IllegalArgumentException.class, () -> Account.parse(bad), bad);
        // A slash in an escrow name and ESCROW as an escrow's kind are both refused at
        // construction.
        assertThrows(IllegalArgumentException.class, () -> Account.escrow(U, "a/b", Account.Kind.SHARED));
        assertThrows(IllegalArgumentException.class, () -> Account.escrow(U, "vault", Account.Kind.ESCROW));
    }

    @Test
    void txnRefusesUnbalancedOrEmpty() {
        // First an empty posting list, then postings of -2 and +1 that leave a net of -1.
        assertThrows(IllegalArgumentException.class, () -> new Txn(Cause.TEST, List.of()));
        assertThrows(IllegalArgumentException.class,
                () -> new Txn(Cause.TEST, List.of(new Posting(SHARED, 1, -2), new Posting(WORLD, 1, 1))));
        // Balanced overall but not per key.
        assertThrows(IllegalArgumentException.class,
                () -> new Txn(Cause.TEST, List.of(new Posting(SHARED, 1, -1), new Posting(WORLD, 2, 1))));
    }
}
