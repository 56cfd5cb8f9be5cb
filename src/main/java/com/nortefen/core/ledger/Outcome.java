package com.nortefen.core.ledger;

import com.nortefen.core.ReasonCode;

import org.jspecify.annotations.Nullable;

/** The result of offering the ledger a transaction: done, or the first reason not to. */
public record Outcome(@Nullable ReasonCode refused) {
    /**
     * A result with no reason counts as success; every refusal carries exactly one reason.
     */
    public static final Outcome OK = new Outcome(null);

    public static Outcome refused(ReasonCode why) {
        return new Outcome(why);
    }

    public boolean ok() {
        return refused == null;
    }
}
