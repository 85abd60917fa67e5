/*
 * Reads the file lazily: each get asks the path supplier again and rereads the whole file.
 */
package io.toro.martini.endpoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Gives the bytes of the file that the given supplier provides.
 */
final class ContentAsBytesSupplier implements Supplier<byte[]> {

  private final Supplier<Path> fileSupplier;

  ContentAsBytesSupplier(Supplier<Path> fileSupplier) {
    this.fileSupplier = fileSupplier;
  }

  @Override
  public byte[] get() {
    Path file = fileSupplier.get();
    try {
      return Files.readAllBytes(file);
    } catch (IOException e) {
      // Supplier.get cannot throw checked exceptions, so the IOException is wrapped unchecked,
      // with the path in the message.
      throw new RuntimeException("Failed to read '" + file + "'.", e);
    }
  }
}
