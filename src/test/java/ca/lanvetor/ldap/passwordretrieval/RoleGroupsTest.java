package ca.lanvetor.ldap.passwordretrieval;

import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.ADMIN;
import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.ALICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanvetor.ldap.passwordretrieval.config.ConfigHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * getInstance(config) over LDAPS, warming the caches from DnListFile; in a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoleGroupsTest {

  private static InMemoryDirectoryServer server;
  private static ConfigHolder config;

  @BeforeAll
  static void startServer() throws Exception {
    server = TestDirectory.start();
    System.setProperty("OpenLdapUri", TestDirectory.uri(server, "LDAPS"));
    System.setProperty("TrustStoreFile", TestDirectory.TRUST_STORE);
    // getInstance refuses a config without LdapBindDn, so it is set before any test runs.
    System.setProperty("LdapBindDn", ALICE);
    config = new ConfigHolder(TestDirectory.CONFIG);
  }

  @AfterAll
  static void stopServer() {
    server.shutDown(true);
  }

  @Test
  @Order(1)
  void aMissingRoleSettingIsNamed() {
    for (String key : new String[] { "rolesCtxDN", "roleFilter", "roleAttributeID" }) {
      // "" counts as not defined; clearing the property afterwards restores the file's value
      // before the next key.
      System.setProperty(key, "");
      // Order 1 keeps this ahead of test 2, before any instance exists.
      Exception e = assertThrows(Exception.class, () -> OpenLdapProvider.getInstance(config));
      assertTrue(e.getMessage().contains(key + " is not defined"), e.getMessage());
      System.clearProperty(key);
    }
  }

  @Test
  @Order(2)
  void warmUpCachesTheRoleGroupsOfEachListedDn() throws Exception {
    OpenLdapProvider provider = OpenLdapProvider.getInstance(config);
    List<String> expected = Arrays.asList("admins", "users");
    assertEquals(expected, sorted(provider.getCachedRoleGroups(ALICE, true)));
    // A dn with no role groups gives an empty list, not null.
    assertEquals(Collections.emptyList(), provider.getCachedRoleGroups(ADMIN, true));
    // Deleted on the server only: true still answers from the cache, false rereads and sees it
    // gone.
    server.delete("cn=admins,ou=roles,dc=example,dc=com");
    assertEquals(expected, sorted(provider.getCachedRoleGroups(ALICE, true)));
    assertEquals(Arrays.asList("users"), provider.getCachedRoleGroups(ALICE, false));
  }

  /**
   * Sorts a copy, so the list the provider returned is left as it was.
   */
  private static List<String> sorted(List<String> roles) {
    List<String> copy = new ArrayList<String>(roles);
    Collections.sort(copy);
    return copy;
  }
}
