package ca.lanvetor.ldap.passwordretrieval;

import ca.lanvetor.ldap.passwordretrieval.exception.LdapException;

import java.util.HashMap;

import javax.naming.NamingException;

/**
 * A connection to an ldap server that binds as a user and reads entries.
 */
public interface LdapProvider {

  /**
   * Initialize an ldap connection context.
   *
   * @param bindDn
   *          the ldap user id
   * @param password
   *          the ldap password related with user id
   * @param certContainer
   *          the certificate file container
   * @throws NamingException
   */
  void bind(String bindDn, String password, TlsCertContainer certContainer) throws NamingException;

  /**
   * Initialize an ldap connection context with timeouts.
   *
   * @param bindDn
   *          the ldap user id
   * @param password
   *          the ldap password related with user id
   * @param certContainer
   *          the certificate file container
   * @param connectionTimeout
   *          time in milliseconds waiting for connection
   * @param readTimeout
   *          time in milliseconds waiting for receiving a reply to a request
   * @throws NamingException
   */
  void bind(String bindDn, String password, TlsCertContainer certContainer, String connectionTimeout, String readTimeout)
      throws NamingException;

  /**
   * Check a user's credentials without changing the bound connection.
   *
   * @param bindDn
   *          the ldap user id
   * @param password
   *          the ldap password related with user id
   * @param certContainer
   *          the certificate file container
   * @throws NamingException
   */
  void rebind(String bindDn, String password, TlsCertContainer certContainer) throws NamingException;

  /**
   * Check a user's credentials with timeouts, without changing the bound
   * connection.
   *
   * @param bindDn
   *          the ldap user id
   * @param password
   *          the ldap password related with user id
   * @param certContainer
   *          the certificate file container
   * @param connectionTimeout
   *          time in milliseconds waiting for connection
   * @param readTimeout
   *          time in milliseconds waiting for receiving a reply to a request
   * @throws NamingException
   */
  void rebind(String bindDn, String password, TlsCertContainer certContainer, String connectionTimeout, String readTimeout)
      throws NamingException;

  /**
   * Search the ldap server and return all the attributes and their values.
   *
   * @param searchBase
   *          the search base dn
   * @return A map of ldap attributes and values.
   * @throws LdapException
   */
  HashMap<String, String> search(String searchBase) throws LdapException;

  /**
   * Search the ldap server and return the specific attributes and their values.
   *
   * @param searchBase
   *          the search base dn
   * @param attrs
   *          the attributes to search for
   * @return A map of ldap attributes and values.
   * @throws LdapException
   */
  HashMap<String, String> search(String searchBase, String[] attrs) throws LdapException;

  /**
   * Search the ldap server and return the specific attribute and its value.
   *
   * @param searchBase
   *          the search base dn
   * @param attr
   *          an attribute to search for
   * @return A map of ldap attributes and values.
   * @throws LdapException
   */
  HashMap<String, String> search(String searchBase, String attr) throws LdapException;

  /**
   * Search the ldap server with a filter and return the specific attributes and
   * their values.
   *
   * @param searchBase
   *          the search base dn
   * @param filter
   *          the search filter
   * @param attrs
   *          the attributes to search for
   * @return A map of ldap attributes and values.
   * @throws LdapException
   */
  HashMap<String, String> search(String searchBase, String filter, String[] attrs) throws LdapException;
}
