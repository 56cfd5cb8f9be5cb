/*
 * Thirteen constants form a closed set of error reasons, with no fields or behaviour of their own.
 */
package com.nortefen.core;

/**
 * The error vocabulary.
 */
public enum ReasonCode {
    STORAGE_UNSAFE,
    DEGRADED,
    INSUFFICIENT,
    OVERFLOW,
    NOT_PERSISTABLE,
    NOT_ALLOWED,
    IDENTITY_UNVERIFIED,
    NO_ROOM,
    CURSOR_BUSY,
    NOT_AT_BANK,
    UNKNOWN_ENTRY,
    INTERNAL_ERROR,
    FENCED
}
