package com.nortefen.core.ledger;

/**
 * Why a transaction exists. Carried by every transaction.
 *
 * <p>Only ESCROW_BACK is given special treatment by the ledger, which lets it pass a fence.
 */
public enum Cause {
    DEPOSIT,
    WITHDRAW,
    TRANSFER,
    ESCROW_OUT,
    ESCROW_BACK,
    ESCROW_TAKEN,
    PICKUP,
    CRAFT,
    REFILL,
    IMPORT,
    RECOVERY,
    TEST
}
