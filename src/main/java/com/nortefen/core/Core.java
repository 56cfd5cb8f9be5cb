package com.nortefen.core;

/**
 * Core module constants.
 */
public final class Core {
    /** Schema version. */
    public static final int SCHEMA = 1;

    /**
     * Not instantiable.
     */
    private Core() {}
}
