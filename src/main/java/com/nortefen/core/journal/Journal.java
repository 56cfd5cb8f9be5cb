package com.nortefen.core.journal;

import java.util.function.Consumer;

/**
 * The seam between the ledger and its durable history.
 *
 * <p>Emitters supply fields through the given {@link JsonLine}, so nothing is
 * encoded by hand.
 */
public interface Journal {
    /** The journal that discards every line. */
    Journal NOOP = (type, fields) -> { };

    /**
     * Append one line.
     *
     * @param type the line's type
     * @param fields invoked with the emitter to attach fields
     */
    void emit(String type, Consumer<JsonLine> fields);
}
