package com.nortefen.core.commit;

import java.util.Arrays;

/**
 * What recovery needs to know about one player document: the generation it claims and
 * the SHA-256 digest of its bytes.
 */
public record PlayerCommit(long gen, byte[] sha256) {
  public PlayerCommit {
    if (sha256.length != 32) throw new IllegalArgumentException("sha256 is 32 bytes");
    // Checked for length and copied, so equals and matches compare a fixed 32-byte digest.
    sha256 = sha256.clone();
  }

  @Override
  public byte[] sha256() {
    return sha256.clone();
  }

  boolean matches(byte[] sha) {
    // Compares content, not array identity.
    return Arrays.equals(sha256, sha);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PlayerCommit p
         && p.gen == gen && Arrays.equals(p.sha256, sha256);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(gen) * 31 + Arrays.hashCode(sha256);
  }
}
