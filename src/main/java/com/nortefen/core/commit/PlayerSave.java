package com.nortefen.core.commit;

import java.util.Objects;
import java.util.UUID;

/**
 * A serialized player document to be saved with a commit.
 *
 * @param bytes the serialized player document.
 */
public record PlayerSave(UUID uuid, byte[] bytes) {
  public PlayerSave {
    Objects.requireNonNull(uuid, "uuid");
    // Copied so the caller can reuse its buffer once the save is built.
    bytes = bytes.clone();
  }

  @Override
  public byte[] bytes() {
    return bytes.clone();
  }
}
