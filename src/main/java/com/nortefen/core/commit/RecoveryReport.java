package com.nortefen.core.commit;

import java.util.List;
import java.util.UUID;

/** What recovery found and did while opening the store. */
public record RecoveryReport(
    long gen,
    long snapshotGen,
    int segments,
    int replayed,
    long truncatedBytes,
    List<UUID> rolledForward,
    List<UUID> refused,
    int strayTemps,
    int escrowReturned,
    int annexCredited,
    List<String> problems) {

  /**
   * Lists are copied so a report cannot change after it is built.
   */
  public RecoveryReport {
    rolledForward = List.copyOf(rolledForward);
    refused = List.copyOf(refused);
    problems = List.copyOf(problems);
  }

  /** True if recovery recorded any problem. */
  public boolean degraded() {
    // Any recorded problem marks the store degraded, even when recovery went on.
    return !this.problems.isEmpty();
  }
}
