package ca.lanvetor.ldap.passwordretrieval;

import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.ADMIN;
import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.ALICE;
import static ca.lanvetor.ldap.passwordretrieval.TestDirectory.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.lanvetor.ldap.passwordretrieval.exception.LdapException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Each test gets a fresh, unbound provider against one shared server.
 */
class OpenLdapProviderTest {

  /**
   * A null trust store, for the plain LDAP listener.
   */
  private static final TlsCertContainer NO_TLS = new TlsCertContainer(null);
  private static InMemoryDirectoryServer server;
  private OpenLdapProvider ldap;

  @BeforeAll
  static void startServer() throws Exception {
    server = TestDirectory.start();
  }

  @AfterAll
  static void stopServer() {
    server.shutDown(true);
  }

  @BeforeEach
  void connectLater() {
    ldap = new OpenLdapProvider(TestDirectory.uri(server, "LDAP"));
  }

  @Test
  void bindThenSearchReadsTheEntry() throws Exception {
    ldap.bind(ADMIN, "adminSecret", NO_TLS);
    assertEquals("Smith", ldap.search(ALICE).get("sn"));
    assertEquals("alicePw", ldap.search(ALICE, "userPassword").get("userPassword"));
    assertEquals("Alice", ldap.search(ALICE, new String[] { "cn", "sn" }).get("cn"));
    // The filter form: base, filter, then the attributes to return.
    assertEquals("alice", ldap.search(ALICE, "(cn=Alice)", new String[] { "uid" }).get("uid"));
  }

  @Test
  void searchFailsBeforeBindAndForAMissingAttribute() throws Exception {
    // Searching before any bind is an LdapException, not a NamingException.
    assertThrows(LdapException.class, () -> ldap.search(ALICE));
    ldap.bind(ADMIN, "adminSecret", NO_TLS);
    // Bob has no userPassword in the directory, so asking for it fails rather than giving null.
    assertThrows(LdapException.class, () -> ldap.search(BOB, "userPassword"));
  }

  @Test
  void bindTakesTimeoutsAndRefusesANonNumber() throws Exception {
    // Timeouts are millisecond strings; a read timeout of "0" is accepted.
    ldap.bind(ADMIN, "adminSecret", NO_TLS, "5000", "0");
    assertEquals("Bob", ldap.search(BOB, "cn").get("cn"));
    // A non-numeric timeout is refused as a NamingException.
    assertThrows(NamingException.class, () -> ldap.bind(ALICE, "alicePw", NO_TLS, "abc", ""));
  }

  @Test
  void rebindChecksCredentialsAndKeepsTheBoundConnection() throws Exception {
    ldap.bind(ADMIN, "adminSecret", NO_TLS);
    ldap.rebind(ALICE, "alicePw", NO_TLS);
    // A failed rebind throws, yet the admin connection still searches below.
    assertThrows(NamingException.class, () -> ldap.rebind(ALICE, "wrong", NO_TLS));
    assertEquals("Alice", ldap.search(ALICE, "cn").get("cn"));
  }

  @Test
  void searchSubTreeFindsTheEntriesBelowBase() throws Exception {
    ldap.bind(ADMIN, "adminSecret", NO_TLS);
    // Subtree scope below ou=people finds admin, alice and bob.
    NamingEnumeration<SearchResult> results = ldap.searchSubTree("ou=people,dc=example,dc=com", "(objectClass=inetOrgPerson)",
        new String[] { "uid" });
    List<String> uids = new ArrayList<String>();
    while (results.hasMore())
      uids.add(results.next().getAttributes().get("uid").get().toString());
    // Sorted because the server does not fix the order of results.
    Collections.sort(uids);
    assertEquals(Arrays.asList("admin", "alice", "bob"), uids);
  }

  @Test
  void setNewCtxSwitchesUserAndCloseDropsTheConnection() throws Exception {
    ldap.bind(ADMIN, "adminSecret", NO_TLS);
    // Empty timeout strings are accepted.
    ldap.setNewCtx(ALICE, "alicePw", NO_TLS, "", "");
    assertEquals("Alice", ldap.search(ALICE, "cn").get("cn"));
    ldap.close();
    assertThrows(LdapException.class, () -> ldap.search(ALICE));
  }

  @Test
  void bindOverLdapsTrustsTheGivenTrustStore() throws Exception {
    OpenLdapProvider ldaps = new OpenLdapProvider(TestDirectory.uri(server, "LDAPS"));
    ldaps.bind(ADMIN, "adminSecret", new TlsCertContainer(TestDirectory.TRUST_STORE));
    assertEquals("Alice", ldaps.search(ALICE, "cn").get("cn"));
  }
}
