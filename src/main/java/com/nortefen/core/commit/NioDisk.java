/*
 * Implements the store's file operations with java.nio beneath a single root directory, checking
 * each path before resolving it there. An absent file reads as null and has size -1, and listing
 * an absent directory gives an empty list. Writes either replace a whole file or append to it,
 * force flushes it to the device, and move prefers an atomic replace, falling back to a plain one
 * where the file system cannot do it atomically.
 */
package com.nortefen.core.commit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A {@link Disk} over {@code java.nio.file} under one root, every path resolved beneath it.
 */
public final class NioDisk implements Disk {
  private final Path root;

  public NioDisk(Path root) {
    this.root = root;
  }

  private Path at(String path) {
    // Rejects paths starting with '/' and any path containing '..', even inside a name such as
    // "a..b".
    if (path.startsWith("/") || path.contains(".."))
      throw new IllegalArgumentException("relative paths only: " + path);
    return root.resolve(path);
  }

  @Override
  public byte @Nullable [] read(String path) throws IOException {
    try {
      return Files.readAllBytes(at(path));
    } catch (NoSuchFileException ignored) {
      return null;
    }
  }

  @Override
  public long size(String path) throws IOException {
    Path p = at(path);
    return Files.exists(p) ? Files.size(p) : -1;
  }

  @Override
  public void write(String path, byte[] data) throws IOException {
    Files.write(at(path), data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
         StandardOpenOption.WRITE);
  }

  @Override
  public void append(String path, byte[] data) throws IOException {
    try (var ch = FileChannel.open(at(path), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
         StandardOpenOption.APPEND)) {
      var buf = ByteBuffer.wrap(data);
      while (buf.hasRemaining()) ch.write(buf);
    }
  }

  @Override
  public void truncate(String path, long size) throws IOException {
    try (var ch = FileChannel.open(at(path), StandardOpenOption.WRITE)) {
      // A size at or above the current length leaves the file unchanged.
      ch.truncate(size);
    }
  }

  @Override
  public void force(String path) throws IOException {
    try (var ch = FileChannel.open(at(path), StandardOpenOption.WRITE)) {
      ch.force(true); // data AND metadata
    }
  }

  @Override
  public void move(String from, String to) throws IOException {
    try {
      Files.move(at(from), at(to), StandardCopyOption.REPLACE_EXISTING,
           StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException ex) {
      // This fallback still replaces the target, but not atomically.
      Files.move(at(from), at(to), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  @Override
  public void delete(String path) throws IOException {
    Files.deleteIfExists(at(path));
  }

  @Override
  public List<String> list(String dir) throws IOException {
    Path d = at(dir);
    if (!Files.isDirectory(d)) return List.of();
    var out = new ArrayList<String>();
    try (var s = Files.list(d)) {
      // Only regular files are listed; subdirectories are left out.
      s.filter(Files::isRegularFile).forEach(p -> out.add(p.getFileName().toString()));
    }
    out.sort(null);
    return out;
  }

  @Override
  public void mkdirs(String dir) throws IOException {
    Files.createDirectories(at(dir));
  }
}
