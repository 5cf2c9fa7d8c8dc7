package ca.lanvetor.ldap.passwordretrieval;

import ca.lanvetor.ldap.passwordretrieval.config.ConfigHolder;
import ca.lanvetor.ldap.passwordretrieval.exception.ConfigException;
import ca.lanvetor.ldap.passwordretrieval.exception.EncryptedFileException;
import ca.lanvetor.ldap.passwordretrieval.exception.LdapException;
import ca.lanvetor.ldap.passwordretrieval.exception.PasswordRetrievalException;
import ca.lanvetor.ldap.passwordretrieval.helper.CryptoFileStream;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;

/**
 * Reads users' passwords from the ldap server as the admin dn, and caches
 * them. One instance per JVM.
 */
public class PasswordProvider {

  /**
   * Kept only to be handed back by getConfigHolder, since the constructor has already read every
   * value it needs.
   */
  private ConfigHolder configHolder;
  private OpenLdapProvider ldapProvider;
  private String adminDn;
  private String adminPassword;
  private TlsCertContainer certContainer;
  /**
   * Never evicted: get answers from here for the life of the JVM, and only retrieve rereads the
   * server.
   */
  private Map<String, String> passwordCache = new HashMap<String, String>();

  /**
   * A PasswordProvider instance
   */
  private static PasswordProvider instance = null;

  /**
   * Constructor: reads the ldap uri, the admin dn, its password and the trust
   * store from the config holder.
   *
   * @param configHolder
   *          The map containing all the configuration values.
   * @throws ConfigException
   *           Occurs if the admin password file cannot be read
   * @throws EncryptedFileException
   *           Occurs if the admin password file does not decrypt
   */
  private PasswordProvider(ConfigHolder configHolder) throws ConfigException, EncryptedFileException {
    this.configHolder = configHolder;
    // Only stores the uri here; no connection is opened until retrieve binds.
    this.ldapProvider = new OpenLdapProvider(configHolder.get("OpenLdapUri"));
    this.adminDn = configHolder.get("LdapAdminDn");
    // Decrypted at construction, so a bad password file makes getInstance fail rather than the
    // first get.
    this.adminPassword = decryptPasswordFile(configHolder.get("LdapAdminPasswordFile"));
    // A TrustStoreFile that is set nowhere gives null here, which TlsCertContainer treats as no
    // trust store.
    this.certContainer = new TlsCertContainer(configHolder.get("TrustStoreFile"));
  }

  /**
   * Synchronized so the instance is made once; later calls return it whatever
   * their config holder.
   *
   * @param configHolder
   *          The map containing all the configuration values.
   * @return PasswordProvider instance
   * @throws ConfigException
   *           Occurs if the admin password file cannot be read
   * @throws EncryptedFileException
   *           Occurs if the admin password file does not decrypt
   */
  public static synchronized PasswordProvider getInstance(ConfigHolder configHolder) throws ConfigException, EncryptedFileException {
    if (instance == null) {
      // Only the first call's config holder is used; a failed construction leaves instance null,
      // so the next call tries again.
      instance = new PasswordProvider(configHolder);
    }
    return instance;
  }

  /**
   * Decrypts the password file: line 1 is the AES key in hex, line 2 the
   * password encrypted with that key, in hex.
   *
   * @param fileName
   *          the path of the encrypted password file
   * @return the password
   * @throws ConfigException
   *           Occurs if the file cannot be read
   * @throws EncryptedFileException
   *           Occurs if the file does not decrypt
   */
  private String decryptPasswordFile(String fileName) throws ConfigException, EncryptedFileException {
    // A CryptoFileStream reads its file once, so each line takes a stream of its own.
    byte[] key = new CryptoFileStream(fileName).readFileBytes(1);
    byte[] encrypted = new CryptoFileStream(fileName).readFileBytes(2);
    try {
      // readFileBytes hex-decodes the key line, so 32 hex digits give a 16-byte AES-128 key; a key
      // of another length fails init with a GeneralSecurityException.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      throw new EncryptedFileException("Cannot decrypt password file " + fileName, e);
    }
  }

  /**
   *
   * @return the config holder this instance was made with
   */
  public ConfigHolder getConfigHolder() {
    return configHolder;
  }

  /**
   * Returns the user's password from the cache, or else from the ldap server.
   *
   * @param userDN
   *          the user's dn
   * @return the user's password
   * @throws PasswordRetrievalException
   *           Occurs if the password cannot be read from the ldap server
   */
  public synchronized String get(String userDN) throws PasswordRetrievalException {
    String password = passwordCache.get(userDN);
    // A cached null counts as a miss and goes back to the server.
    return password != null ? password : retrieve(userDN);
  }

  /**
   * Reads the user's password from the ldap server as the admin dn, and caches
   * it.
   *
   * @param userDN
   *          the user's dn
   * @return the user's password
   * @throws PasswordRetrievalException
   *           Occurs if the password cannot be read from the ldap server
   */
  public synchronized String retrieve(String userDN) throws PasswordRetrievalException {
    try {
      // Binds as the admin on every retrieve, not only the first one.
      ldapProvider.bind(adminDn, adminPassword, certContainer);
      String password = ldapProvider.search(userDN, "userPassword").get("userPassword");
      // Stored only after the bind and the search succeed; a failure leaves any older entry in
      // place.
      passwordCache.put(userDN, password);
      return password;
    } catch (NamingException | LdapException e) {
      throw new PasswordRetrievalException("Cannot retrieve the password of " + userDN + ": " + e.getMessage(), e);
    }
  }
}
