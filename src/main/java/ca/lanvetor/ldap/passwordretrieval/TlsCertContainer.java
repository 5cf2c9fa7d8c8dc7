package ca.lanvetor.ldap.passwordretrieval;

import java.util.Objects;

/**
 * The certificate files of an ldaps connection.
 */
public class TlsCertContainer {

  /**
   * Path of the trust store that holds the ldap server's certificate; null or
   * empty for a connection without a trust store of its own
   */
  String trustStoreFile = null;

  /**
   * Constructor.
   *
   * @param trustStoreFile
   *          the path of the trust store, or null for none
   */
  public TlsCertContainer(String trustStoreFile) {
    // Kept as given; null and "" both count as empty in isEmpty.
    this.trustStoreFile = trustStoreFile;
  }

  /**
   * Whether no trust store is given.
   *
   * @return true if no trust store path is given
   */
  public boolean isEmpty() {
    return trustStoreFile == null || trustStoreFile.isEmpty();
  }

  /**
   * Two containers are equal when they name the same trust store.
   *
   * @param obj
   *          the object to compare with
   * @return true if obj is a TlsCertContainer naming the same trust store
   */
  @Override
  public boolean equals(Object obj) {
    // Compares the path strings only, so "a/b.jks" and "./a/b.jks" differ, while two null paths
    // are equal.
    return obj instanceof TlsCertContainer && Objects.equals(trustStoreFile, ((TlsCertContainer) obj).trustStoreFile);
  }

  /**
   * Hash code matching equals.
   *
   * @return the hash code of the trust store path
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(trustStoreFile);
  }
}
