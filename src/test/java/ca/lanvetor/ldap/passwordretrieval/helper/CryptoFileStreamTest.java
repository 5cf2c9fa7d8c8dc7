package ca.lanvetor.ldap.passwordretrieval.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.lanvetor.ldap.passwordretrieval.exception.ConfigException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoFileStreamTest {

  @Test
  void readsALineOrItsHexBytesAndRefusesAMissingFile(@TempDir Path dir) throws Exception {
    String file = Files.write(dir.resolve("key"), Arrays.asList("first", "0aff10")).toString();
    // Lines count from 1, and each read takes a new stream.
    assertEquals("first", new CryptoFileStream(file).readFile(1));
    // Each hex pair is one signed byte: "ff" becomes -1.
    assertArrayEquals(new byte[] { 10, -1, 16 }, new CryptoFileStream(file).readFileBytes(2));
    // A missing file is refused by the constructor itself, before any read.
    assertThrows(ConfigException.class, () -> new CryptoFileStream(dir.resolve("missing").toString()));
  }
}
