package com.nortefen.core.commit;

import java.io.IOException;

/** The bytes don't decode to a valid record. Names what is wrong, nothing more. */
public final class CorruptException extends IOException {
  /**
   * An IOException, so decode paths can share the callers' I/O error handling.
   */
  public CorruptException(String message) {
    super(message);
  }
}
