package ca.lanvetor.ldap.passwordretrieval;

import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.ALICE;
import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanvetor.ldap.passwordretrieval.config.ConfigHolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * getInstance(config, false) over plain LDAP; the providers are one per JVM, so the tests run in
 * order, the first one making them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfiguredProviderTest {

  private static InMemoryDirectoryServer server;
  private static ConfigHolder config;

  @BeforeAll
  static void startServer() throws Exception {
    server = TestDirectory.start();
    // wins over the file's OpenLdapUri
    System.setProperty("OpenLdapUri", TestDirectory.uri(server, "LDAP"));
    config = new ConfigHolder(TestDirectory.CONFIG);
  }

  @AfterAll
  static void stopServer() {
    server.shutDown(true);
  }

  @Test
  @Order(1)
  void getInstanceNamesAMissingBindDnOrUri() throws Exception {
    // Runs first, before any instance exists, so these failures come from getInstance's checks on
    // the config.
    Exception e = assertThrows(Exception.class, () -> OpenLdapProvider.getInstance(config, false, 3));
    assertTrue(e.getMessage().contains("LdapBindDn is not defined"), e.getMessage());
    System.setProperty("LdapBindDn", ALICE);
    // setProperty returns the old value, which is kept to restore the uri; "" counts as not
    // defined.
    String uri = System.setProperty("OpenLdapUri", "");
    e = assertThrows(Exception.class, () -> OpenLdapProvider.getInstance(config, false, 3));
    assertTrue(e.getMessage().contains("OpenLdapUri is not defined"), e.getMessage());
    System.setProperty("OpenLdapUri", uri);
    // This call makes the instance that the later tests in this JVM reuse.
    assertNotNull(OpenLdapProvider.getInstance(config, false, 3));
  }

  @Test
  @Order(2)
  void passwordIsReadAsAdminThenAnsweredFromTheCache() throws Exception {
    // Returns the instance from test 1; the arguments it is made with are not looked at again.
    OpenLdapProvider provider = OpenLdapProvider.getInstance(config, false);
    assertEquals("alicePw", provider.getCachedLDAPPassword(ALICE));
    // Changes the server only, so the cached value still answers until retrieveLDAPPassword
    // rereads it.
    server.modify(ALICE, new Modification(ModificationType.REPLACE, "userPassword", "changed"));
    assertEquals("alicePw", provider.getCachedLDAPPassword(ALICE));
    assertEquals("changed", provider.retrieveLDAPPassword(ALICE));
  }

  @Test
  @Order(3)
  void aDnWithoutPasswordFailsAfterEveryTry() throws Exception {
    OpenLdapProvider provider = OpenLdapProvider.getInstance(config, false);
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Warnings go to stderr, so it is captured here to count the tries.
    System.setErr(new PrintStream(log, true));
    try {
      Exception e = assertThrows(Exception.class, () -> provider.getCachedLDAPPassword(BOB));
      assertTrue(e.getMessage().startsWith("LDAP exception: "), e.getMessage());
    } finally {
      System.setErr(err);
    }
    // A limit of -1 keeps trailing empty pieces, so the piece count is always the match count plus
    // one: "a WARN b WARN c WARN " gives 4 pieces, hence 3.
    assertEquals(3, log.toString().split(" WARN ", -1).length - 1, log.toString());
  }
}
