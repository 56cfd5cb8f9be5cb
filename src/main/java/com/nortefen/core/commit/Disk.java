package com.nortefen.core.commit;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The filesystem as seen by the store. Every path is relative to the store; the
 * adapter resolves it.
 */
public interface Disk {
  /** {@code null} if the file does not exist. */
  byte @Nullable [] read(String path) throws IOException;

  /** {@code -1} if the file does not exist. */
  long size(String path) throws IOException;

  void write(String path, byte[] data) throws IOException;

  /** Appending creates the file. */
  void append(String path, byte[] data) throws IOException;

  /**
   * Sets the file to exactly size bytes.
   */
  void truncate(String path, long size) throws IOException;

  /** Flushes the file's data to the platform. */
  void force(String path) throws IOException;

  /** Replace {@code to} with {@code from}. The atomic install point. */
  void move(String from, String to) throws IOException;

  void delete(String path) throws IOException;

  /** File names (not paths) in {@code dir}, sorted. Empty if absent. */
  List<String> list(String dir) throws IOException;

  void mkdirs(String dir) throws IOException;
}
