package com.nortefen.core.commit;

import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Txn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Records in the commit log.
 */
public sealed interface LogRecord {
  /** Log start at {@code baseGen}. */
  record Header(int schema, int dataVersion, long baseGen) implements LogRecord {}

  /** The definition behind a schema table key. */
  record KeyDef(int key, byte[] definition) implements LogRecord {
    public KeyDef {
      // Copied on the way in and out, so the stored bytes cannot change after construction.
      definition = definition.clone();
    }

    @Override
    public byte[] definition() {
      return definition.clone();
    }

    @Override
    public boolean equals(Object o) {
      // Compares arrays by content; the default record equals would compare references.
      return o instanceof KeyDef k && k.key == key && Arrays.equals(k.definition, definition);
    }

    @Override
    public int hashCode() {
      return 31 * key + Arrays.hashCode(definition);
    }
  }

  /** One committed transaction. */
  record TxnRec(Txn txn) implements LogRecord {}

  /** The generation boundary, with the player saves and annex credits it carries. */
  record Commit(
      long gen,
      boolean recovery,
      List<PlayerEntry> players,
      List<AnnexEntry> annex)
      implements LogRecord {
    public Commit {
      players = List.copyOf(players);
      annex = List.copyOf(annex);
      // Generation 0 is not valid; the first commit is 1.
      if (gen <= 0) throw new IllegalArgumentException("generations start at 1: " + gen);
    }
  }

  /** A player save this Commit carries, identified by its SHA-256 digest. */
  record PlayerEntry(UUID uuid, byte[] sha256) {
    public PlayerEntry {
      Objects.requireNonNull(uuid, "uuid");
      if (sha256.length != 32) throw new IllegalArgumentException("sha256 is 32 bytes");
      sha256 = sha256.clone();
    }

    @Override
    public byte[] sha256() {
      return sha256.clone();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PlayerEntry p && p.uuid.equals(uuid) && Arrays.equals(p.sha256, sha256);
    }

    @Override
    public int hashCode() {
      return 31 * uuid.hashCode() + Arrays.hashCode(sha256);
    }
  }

  /** A positive credit of {@code count} under {@code key} to a real account, logged
   * with the generation. */
  record AnnexEntry(Account to, int key, long count) {
    public AnnexEntry {
      if (!to.isReal())
        throw new IllegalArgumentException("annex credits a real account, not " + to);
      // Zero or negative keys and counts are refused; only positive credits are logged.
      if (key <= 0 || count <= 0) throw new IllegalArgumentException("annex " + key + " x" + count);
    }
  }

  /** Generation {@code gen} has been installed. */
  record Installed(long gen) implements LogRecord {}
}
