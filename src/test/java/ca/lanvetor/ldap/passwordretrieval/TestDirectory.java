package ca.lanvetor.ldap.passwordretrieval;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The tests' LDAP server: UnboundID's in-memory directory server on loopback, plain (listener
 * "LDAP") and LDAPS (listener "LDAPS"), holding directory.ldif.
 */
final class TestDirectory {

  static final String ADMIN = "uid=admin,ou=people,dc=example,dc=com";
  static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
  static final String BOB = "uid=bob,ou=people,dc=example,dc=com";
  /**
   * Paths are relative to the working directory, so the tests must run from the project root.
   */
  static final String TRUST_STORE = "src/test/resources/server.jks";
  static final String CONFIG = "src/test/resources/config.properties";

  private TestDirectory() {
  }

  static InMemoryDirectoryServer start() throws Exception {
    // The LDAPS listener gets an SSLContext of its own, so the JVM's default one is first made by
    // the code under test, after it has set javax.net.ssl.trustStore.
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(TRUST_STORE)) {
      // The same store serves as the server's key store and as its trust store.
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

    // Port 0 lets the system pick a free port for each listener, which uri() then reads back.
    InetAddress loopback = InetAddress.getLoopbackAddress();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, 0, null),
        InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, 0, ssl.getServerSocketFactory(), ssl.getSocketFactory()));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    // true clears the directory before importing.
    server.importFromLDIF(true, "src/test/resources/directory.ldif");
    server.startListening();
    return server;
  }

  static String uri(InMemoryDirectoryServer server, String listener) {
    return listener.toLowerCase() + "://localhost:" + server.getListenPort(listener) + "/";
  }
}
