package ca.lanvetor.ldap.passwordretrieval;

import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.lanvetor.ldap.passwordretrieval.config.ConfigHolder;
import ca.lanvetor.ldap.passwordretrieval.exception.ConfigException;
import ca.lanvetor.ldap.passwordretrieval.exception.EncryptedFileException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnreadableConfigTest {

  @Test
  void aMissingConfigFileIsRefused(@TempDir Path dir) {
    assertThrows(ConfigException.class, () -> new ConfigHolder(dir.resolve("missing.properties").toString()));
  }

  @Test
  void anAdminPasswordFileThatDoesNotDecryptStopsGetInstance(@TempDir Path dir) throws Exception {
    // The second line "00" is one byte, not a whole AES block, so decryption fails.
    Path file = Files.write(dir.resolve("admin-password.key"), Arrays.asList("d7e3c6e860d9796190b5169ffd7b80ee", "00"));
    // Overrides the file's path and stays set for the rest of the JVM.
    System.setProperty("LdapAdminPasswordFile", file.toString());
    ConfigHolder config = new ConfigHolder(TestDirectory.CONFIG);
    assertThrows(EncryptedFileException.class, () -> OpenLdapProvider.getInstance(config, false));
  }
}
