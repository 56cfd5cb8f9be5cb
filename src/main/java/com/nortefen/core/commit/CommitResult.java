package com.nortefen.core.commit;

import org.jspecify.annotations.Nullable;

/** Outcome of a commit: the generation, and whether the state actually took. */
public record CommitResult(Status status, long gen, @Nullable String error) {
  public enum Status {
    /** Durable AND visible. */
    COMMITTED,
    /** Durable, but the in-memory install failed. */
    COMMITTED_NOT_INSTALLED,
    /** Not durable. */
    FAILED,
    /**
     * The log is unusable: nothing was written, and the players are left to vanilla's save.
     */
    VANILLA_FALLBACK
  }

  /**
   * Durable covers an install that failed after the data was already safe.
   */
  public boolean durable() {
    return status == Status.COMMITTED || status == Status.COMMITTED_NOT_INSTALLED;
  }
}
