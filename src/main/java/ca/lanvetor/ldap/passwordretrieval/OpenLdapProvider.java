package ca.lanvetor.ldap.passwordretrieval;

import ca.lanvetor.ldap.passwordretrieval.config.ConfigHolder;
import ca.lanvetor.ldap.passwordretrieval.exception.LdapException;
import ca.lanvetor.ldap.passwordretrieval.helper.StringHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenLdapProvider implements LdapProvider {

  private static String FILTER_ALL_OBJECTS = "(objectclass=*)";// matches all the objects
  private static String[] ATTRIBUTES_ALL = new String[] { "*" };// retrieve all the attributes
  private String ldapUri = null;// ldap:// or ldaps:// uri
  private DirContext ctx = null;
  private String bindDn = null;
  private String password = null;
  TlsCertContainer certContainer = null;
  private static PasswordProvider passwordProvider;
  private static Map<String, List<String>> ldapRolesCache = Collections.synchronizedMap(new HashMap<String, List<String>>());
  private static Integer ldapRetryTimes;

  private static final Logger log = LoggerFactory.getLogger(OpenLdapProvider.class);

  /**
   * The default number of ldap connection tries; it can be changed by passing
   * the retryTimes argument
   */
  private static final Integer LDAP_RETRY_CONNECT_TIMES = 1;

  /**
   * ldap bind dn
   */
  private static String bindDN;
  private static String ldapURI;

  /**
   * An OpenLdapProvider instance
   */
  private static OpenLdapProvider instance = null;

  /**
   * Constructor.
   *
   * @param ldapUri
   *          - If looking up an ldap, uri = "ldap://ldapUri:port/" Otherwise uri
   *          = "ldaps://ldapUri:port/"
   */
  public OpenLdapProvider(String ldapUri) {
    this.ldapUri = ldapUri;
  }

  /**
   * Finalize the ldap context.
   *
   * @throws LdapException
   *           Occurs if closing an ldap connection failed.
   */
  @Override
  protected void finalize() throws LdapException {
    this.close();
  }

  public void close() throws LdapException {
    try {
      if (ctx != null)
        ctx.close();
    } catch (NamingException e) {
      throw new LdapException(e);
    } finally {
      this.ctx = null;
      this.bindDn = null;
      this.password = null;
      this.certContainer = null;
    }
  }

  private OpenLdapProvider() {

  }

  /**
   * setup LDAP access evronment
   *
   * @param bindDn:
   *          the ldap user id
   * @param password:
   *          the ldap password related with user id
   * @param certContainer:
   *          the certificate file container
   * @param connectionTimeout:
   *          time in milliseconds waiting for connection
   * @param readTimeout:
   *          time in milliseconds waiting for receiving a reply to a request
   * @return Properties. the set up environment
   * @throws NamingException
   */
  public Properties setupEnv(String bindDn, String password, TlsCertContainer certContainer, String connectionTimeout, String readTimeout)
      throws NamingException {
    Properties env = new Properties();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, this.ldapUri);
    env.put(Context.REFERRAL, "ignore");
    env.put("java.naming.ldap.version", "3");

    // certContainer must not be null here, or this line throws NullPointerException; bind only
    // lets a null container through when it differs from the stored one.
    if (!certContainer.isEmpty()) {
      //use ssl
      env.put(Context.SECURITY_PROTOCOL, "ssl");
      java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
      // These are JVM-wide system properties, so the trust store set here applies to every SSL
      // connection in the process, not only to this provider.
      System.setProperty("javax.net.ssl.trustStore", certContainer.trustStoreFile);
      System.setProperty("javax.net.ssl.keyStoreType", "jks");
    }

    // JNDI Credentials
    env.put(Context.SECURITY_PRINCIPAL, bindDn);
    env.put(Context.SECURITY_CREDENTIALS, password);

    // set the timeout used by Socket.connect
    if (connectionTimeout != null && !connectionTimeout.isEmpty()) {
      try {
        // A timeout of zero or below is skipped and the JNDI default applies. For example, "5000"
        // sets a 5 second limit, "0" sets nothing, and "abc" throws a NamingException.
        if (Integer.parseInt(connectionTimeout) > 0)
          env.put("com.sun.jndi.ldap.connect.timeout", connectionTimeout);
      } catch (NumberFormatException nfe) {
        log.error("Config error: cannot get connection timeout setting", nfe);
        throw new NamingException("Config error: cannot get connection timeout setting");
      }
    }
    // set the ldap operation timeout
    if (readTimeout != null && !readTimeout.isEmpty()) {
      try {
        if (Integer.parseInt(readTimeout) > 0)
          env.put("com.sun.jndi.ldap.read.timeout", readTimeout);
      } catch (NumberFormatException nfe) {
        log.error("Config error: cannot get read timeout setting", nfe);
        throw new NamingException("Config error: cannot get read timeout setting");
      }
    }

    return env;
  }

  /**
   * Initialize an ldap connection context.
   *
   * @param bindDn:
   *          the ldap user id
   * @param password:
   *          the ldap password related with user id
   * @param certContainer:
   *          the certificate file container
   * @throws NamingException
   */
  @Override
  public void bind(String bindDn, String password, TlsCertContainer certContainer) throws NamingException {
    bind(bindDn, password, certContainer, "", "");
  }

  /**
   * Initialize an ldap connection context.
   *
   * @param bindDn:
   *          the ldap user id
   * @param password:
   *          the ldap password related with user id
   * @param certContainer:
   *          the certificate file container
   * @throws NamingException
   */
  @Override
  public void bind(String bindDn, String password, TlsCertContainer certContainer, String connectionTimeout, String readTimeout)
      throws NamingException {
    // Reconnects only when a credential or the cert container differs from the last successful
    // bind; identical arguments reuse the open ctx. A null bindDn, password or container always
    // forces a new context. The old ctx is closed once the new one is open.
    if (bindDn == null || !bindDn.equals(this.bindDn) || password == null || !password.equals(this.password) || certContainer == null
        || !certContainer.equals(this.certContainer)) {
      // setupEnv runs before the fields are updated, so if it or the InitialDirContext constructor
      // throws, the previous bindDn, password, certContainer and ctx stay as they were.
      Properties env = setupEnv(bindDn, password, certContainer, connectionTimeout, readTimeout);
      DirContext oldCtx = this.ctx;
      this.ctx = new InitialDirContext(env);
      this.bindDn = bindDn;
      this.password = password;
      this.certContainer = certContainer;
      if (oldCtx != null)
        oldCtx.close();
    }
  }

  @Override
  public void rebind(String bindDn, String password, TlsCertContainer certContainer) throws NamingException {
    rebind(bindDn, password, certContainer, "", "");
  }

  @Override
  public void rebind(String bindDn, String password, TlsCertContainer certContainer, String connectionTimeout, String readTimeout)
      throws NamingException {
    // Checks the credentials by opening a throwaway context and closing it at once. this.ctx and
    // the stored credentials are never touched, so a later search still uses the earlier bind.
    Properties env = setupEnv(bindDn, password, certContainer, connectionTimeout, readTimeout);

    DirContext ctxRebind = null;
    try {
      ctxRebind = new InitialDirContext(env);
    } catch (NamingException e) {
      // Exception to be handled in caller class. Any statement executed inside the finally block which has an exception
      // will override this exception and throw it to the caller instead.
      throw e;
    } finally {
      try {
        // If context was successfully created, close it.
        if (ctxRebind != null)
          ctxRebind.close();
      } catch (NamingException e) {
        // Any exception thrown here will override the exception thrown in the try block.
        throw e;
      }
    }
  }

  /**
   * Search the ldap server and return all the attributes and the attributes
   * values.
   *
   * @param searchBase
   *          the search base dn.
   * @return HashMap&lt;String, String&gt; all the attributes and the attributes
   *         values.
   * @throws LdapException
   *           Failed operations with the Java ldap
   */
  @Override
  public HashMap<String, String> search(String searchBase) throws LdapException {
    return search(searchBase, FILTER_ALL_OBJECTS, ATTRIBUTES_ALL);
  }

  /**
   * Search the ldap server and return all the attributes and the attributes
   * values for the specific attributes
   *
   * @param searchBase
   *          The search base dn.
   * @param attrs
   *          The array of attributes to search for
   * @return HashMap&lt;String, String&gt; A map of ldap attributes and values.
   * @throws LdapException
   *           Failed operations with the Java ldap
   */
  @Override
  public HashMap<String, String> search(String searchBase, String[] attrs) throws LdapException {
    return search(searchBase, FILTER_ALL_OBJECTS, attrs);
  }

  /**
   * Search the ldap server and return all the attributes and the attributes
   * values for the specific attribute
   *
   * @param searchBase
   *          The search base dn.
   * @param attr
   *          An attribute to search for
   * @return HashMap&lt;String, String&gt; A map of ldap attributes and values.
   * @throws LdapException
   *           Failed operations with the Java ldap
   */
  @Override
  public HashMap<String, String> search(String searchBase, String attr) throws LdapException {
    String[] attrs = { attr };
    return search(searchBase, FILTER_ALL_OBJECTS, attrs);
  }

  /**
   * Search the ldap server with the search base dn and return a map of the
   * specific attributes and their values.
   *
   * @param searchBase
   *          the search base dn
   * @param filter
   *          the search filter
   * @param attrs
   *          the specific attributes to read back from
   * @return A map of the found attributes and their values. Attributes that do
   *         not exist are not in the map.
   * @throws LdapException
   *           Failed operations with the Java ldap, or no attribute found
   */
  @Override
  public HashMap<String, String> search(String searchBase, String filter, String[] attrs) throws LdapException {
    HashMap<String, String> values = new HashMap<String, String>();

    if (this.ctx == null) {
      throw new LdapException("Ldap connection is not created yet. Please call OpenLdapProvider.bind()");
    }

    try {
      NamingEnumeration<SearchResult> results = this.ctx.search(searchBase, filter, initSearchControls(attrs));

      while (results.hasMore()) {
        SearchResult sr = results.next();
        Attributes abs = sr.getAttributes();
        NamingEnumeration<? extends Attribute> na = abs.getAll();
        while (na.hasMore()) {
          Attribute ab = na.next();
          String k = ab.getID();
          // The identity check works only for the shared ATTRIBUTES_ALL array itself; a caller's
          // own { "*" } array falls through to containObject and matches no attribute named "*".
          // containObject ignores case, as LDAP attribute names do.
          if (attrs == ATTRIBUTES_ALL || containObject(attrs, k)) {
            String v = null;
            // userPassword comes back from the server as binary, so it is converted from bytes;
            // every other attribute is read as text. Only the first value of a multi-valued
            // attribute is kept.
            if (k.equalsIgnoreCase("userPassword")) {
              byte[] ba = (byte[]) ab.get();
              v = StringHelper.byteToString(ba);
            } else {
              v = ab.get().toString();
            }
            // When several results share an attribute ID, the later result overwrites the earlier
            // one in the map.
            values.put(k, v);
          }
        }
      }
    } catch (NamingException e) {
      throw new LdapException(e);
    } catch (NullPointerException e) {
      throw new LdapException("Cannot find attributes [" + attrs[0] + "...] for base dn [" + searchBase + "]", e);
    }

    // An empty map is treated as failure, so callers never receive an empty result.
    if (values.size() == 0) {
      // The exception is thrown here as we will not get a Null Pointer Exception
      throw new LdapException("Cannot find attributes [" + attrs[0] + "...] for base dn [" + searchBase + "]");
    }

    return values;
  }

  /**
   * Initialize search constraints returning all the attributes.
   *
   * @return SearchControls the ldap search constraints
   */
  protected SearchControls initSearchControls() {
    return initSearchControls(ATTRIBUTES_ALL);
  }

  /**
   * Initialize search constraints with the object scope.
   *
   * @param attrs
   *          the specific attributes to read back from
   * @return SearchControls the ldap search constraints
   */
  protected SearchControls initSearchControls(String[] attrs) {
    // OBJECT_SCOPE matches only the searchBase entry itself, so search() reads the attributes of
    // one DN rather than walking the tree.
    return initSearchControls(attrs, SearchControls.OBJECT_SCOPE);
  }

  /**
   * Initialize search constraints with the given scope.
   *
   * @param attrs
   *          the specific attributes to read back from
   * @param scope
   *          the search scope
   * @return SearchControls the ldap search constraints
   */
  protected SearchControls initSearchControls(String[] attrs, int scope) {
    // Create a search controls object and set the lookup scope
    SearchControls cons = new SearchControls();
    cons.setCountLimit(0);
    cons.setDerefLinkFlag(false);
    cons.setReturningAttributes(attrs);
    cons.setReturningObjFlag(true);
    cons.setSearchScope(scope);
    cons.setTimeLimit(0);// wait until finished
    return cons;
  }

  /**
   * Check whether the key is an element of the array, ignoring case
   *
   * @param ar
   *          Searched array
   * @param key
   *          Search key
   * @return boolean true if the specified object is an element of the specified
   *         array; false otherwise.
   */
  private boolean containObject(String[] ar, String key) {
    for (String s : ar)
      if (key.equalsIgnoreCase(s))
        return true;
    return false;
  }

  /**
   * Search the Naming tree and return all the attributes and the attributes
   * values
   *
   * @param searchBase
   *          SearchBase dn within which to search
   * @param filter
   *          Leaf Dn related with the entity that is to be searched
   * @param attrs
   *          The specific attributes to read back from
   * @return NamingEnumeration<SearchResult> the search results
   * @throws NamingException
   */
  public NamingEnumeration<SearchResult> searchSubTree(String searchBase, String filter, String[] attrs) throws NamingException {
    // Unlike search(), this method does not check that ctx is set, so calling it before bind fails
    // with a NullPointerException.
    return this.ctx.search(searchBase, filter, initSearchControls(attrs, SearchControls.SUBTREE_SCOPE));
  }

  /**
   * Intialize ldap configuration values from the config holder.
   *
   * @param configHolder:
   *          The map containing all the configuration values.
   * @throws Exception
   */
  private void init(ConfigHolder configHolder, boolean initCache, Integer retryTimes) throws Exception {

    // A null retryTimes falls back to LDAP_RETRY_CONNECT_TIMES, which is 1, meaning one attempt
    // and no retries.
    ldapRetryTimes = retryTimes;
    if (ldapRetryTimes == null) {
      ldapRetryTimes = LDAP_RETRY_CONNECT_TIMES;
    }

    if (configHolder == null)
      throwException("OpenLdapProvider config holder is not initialized : ");

    // delegates password retrieval to the PasswordProvider
    passwordProvider = PasswordProvider.getInstance(configHolder);// this will initialize the password provider with all
                                                                  // the requisite configuration items
    // Setup the bind dn
    bindDN = passwordProvider.getConfigHolder().get("LdapBindDn");

    if (bindDN == null || bindDN.length() == 0) {
      throwException("OpenLdapProvider exception: LdapBindDn is not defined in config file!");
    }

    ldapURI = passwordProvider.getConfigHolder().get("OpenLdapUri");

    if (ldapURI == null || ldapURI.length() == 0) {
      throwException("OpenLdapProvider exception: OpenLdapUri is not defined in config file!");
    }

    // Cache warm-up runs here, inside getInstance, so one unreadable DN or failed lookup stops the
    // singleton from being created.
    if (initCache)
      initLdapCache();
  }

  /**
   *
   * @return bindDN- LDAP Bind Dn
   */
  private String getBindDN() {
    return bindDN;
  }

  /**
   *
   * @return OpenLdapUri -- LDAP server Uri
   */
  private String getLdapURI() {
    return ldapURI;
  }

  /**
   *
   * @return passwordProvider's hash code -- this seems to be initialized once
   *         for the lifespan of this class
   */
  public int getPasswordProviderHashCode() {
    return System.identityHashCode(passwordProvider);
  }

  /**
   * Synchronized method to prevent multiple threads from hitting it and which in
   * turn would initialize OpenLdapProvider multiple times
   *
   * @param configHolder
   * @return OpenLdapProvider instance
   * @throws Exception
   */
  public static synchronized OpenLdapProvider getInstance(ConfigHolder configHolder) throws Exception {
    return getInstance(configHolder, true);
  }

  public static synchronized OpenLdapProvider getInstance(ConfigHolder configHolder, boolean initCache) throws Exception {
    return getInstance(configHolder, initCache, null);
  }

  public static synchronized OpenLdapProvider getInstance(ConfigHolder configHolder, boolean initCache, Integer retryTimes) throws Exception {
    // The instance is assigned only after init succeeds, so a failed init leaves instance null and
    // the next call tries again. Arguments passed after the first successful call are ignored.
    if (instance == null) {
      OpenLdapProvider tmp = new OpenLdapProvider();
      tmp.init(configHolder, initCache, retryTimes);
      instance = tmp;
    }

    return instance;
  }

  /**
   * Retrieves the password from a user given a LDAP bind dn
   *
   * @param userDN
   *          LDAP bindDN
   * @return password for the passed in dn
   * @throws Exception
   */
  protected String getLDAPPassword(String userDN, boolean useCache) throws Exception {
    // ldapRetryTimes is the total number of attempts, not extra retries: with 3 the loop runs up
    // to three times. With 0 or a negative value the loop never runs and null is returned with no
    // error.
    int triedTimes = ldapRetryTimes;
    String pwd = null;
    String exception = null;
    while (triedTimes-- > 0) {
      try {
        // The error from an earlier attempt is cleared, so a later attempt that succeeds, even one
        // returning null, is not reported as a failure.
        exception = null;
        pwd = useCache ? passwordProvider.get(userDN) : passwordProvider.retrieve(userDN);
      } catch (Exception e) {
        exception = e.getMessage();
        log.warn("Exception in retireving password from ldap, remaimig tries " + triedTimes);
        continue;
      }
      break;
    }
    // Throws only when every attempt failed; a provider call that completes and returns null is
    // passed back as null.
    if (pwd == null && exception != null) {
      throwException("LDAP exception: " + exception);
    }

    return pwd;
  }

  protected String retrieveLDAPPassword(String userDN) throws Exception {
    return getLDAPPassword(userDN, false);
  }

  /**
   * Initialize password and role group cache
   *
   * @throws Exception
   */
  private void initLdapCache() throws Exception {
    String fileName = passwordProvider.getConfigHolder().get("DnListFile");
    // Open the file
    BufferedReader in = new BufferedReader(new FileReader(fileName));
    String userDn;
    try {
      while ((userDn = in.readLine()) != null) {
        getLDAPPassword(userDn, false);
        getLdapRoleGroups(userDn);
      }
    } finally {
      in.close();
    }
  }

  /**
   * Initialize LDAP context
   *
   * @return (InitialLdapContext) An opened LDAP context
   * @throws Exception
   */
  protected InitialLdapContext initLdapContext() throws Exception {
    Properties env = new Properties();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, getLdapURI());
    env.put(Context.REFERRAL, "ignore");
    env.put("java.naming.ldap.version", "3");
    env.put(Context.SECURITY_PROTOCOL, "ssl");
    java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
    String bindDn = getBindDN();
    // The bind password comes through the cached path, and the context always uses SSL, whatever
    // scheme OpenLdapUri has.
    String password = getLDAPPassword(bindDn, true);
    env.put(Context.SECURITY_PRINCIPAL, bindDn);
    env.put(Context.SECURITY_CREDENTIALS, password);
    return new InitialLdapContext(env, null);
  }

  /*
   * Get a list of role groups for this userDN from the LDAP Directory, using a
   * context opened by initLdapContext(), and cache it.
   */
  protected List<String> getLdapRoleGroups(String userDN) throws Exception {

    // Prepare the list of role groups to be returned
    ArrayList<String> ret = new ArrayList<String>();

    // Construct to search role groups associated with this userDN
    String rolesCtxDN = passwordProvider.getConfigHolder().get("rolesCtxDN");
    if (rolesCtxDN == null || rolesCtxDN.length() == 0) {
      throwException("OpenLdapProvider exception: rolesCtxDN is not defined in config file or system arguments!");
    }

    String roleFilter = passwordProvider.getConfigHolder().get("roleFilter");
    if (roleFilter == null || roleFilter.length() == 0) {
      throwException("OpenLdapProvider exception: roleFilter is not defined in config file or system arguments!");
    }

    String roleAttributeID = passwordProvider.getConfigHolder().get("roleAttributeID");
    if (roleAttributeID == null || roleAttributeID.length() == 0) {
      throwException("OpenLdapProvider exception: roleAttributeID is not defined in config file or system arguments!");
    }

    // Create a search controls object and set the lookup scope
    SearchControls constraints = new SearchControls();
    constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    // An empty attribute list keeps the search to matching DNs; the roles are then read entry by
    // entry with getAttributes.
    constraints.setReturningAttributes(new String[] {}); // Don't read any results
    constraints.setTimeLimit(0); // Default

    // Initialize the arguments
    Object[] filterArgs = new Object[] { userDN };

    // Try to initialize an instance of the LDAP Context
    InitialLdapContext context = null;
    try {
      context = initLdapContext();

      // Make a call to querying the LDAP Directory for the role groups
      NamingEnumeration<SearchResult> results = context.search(rolesCtxDN, roleFilter, filterArgs, constraints);
      while (results.hasMore()) {
        SearchResult sr = results.next();
        // The search returns names relative to rolesCtxDN, so the base is appended to build the
        // full DN for getAttributes.
        String dn = sr.getName() + "," + rolesCtxDN;
        String[] attrNames = new String[] { roleAttributeID };
        Attributes result = context.getAttributes(dn, attrNames);
        if (result != null) {
          if (result.size() > 0) {
            Attribute roles = result.get(roleAttributeID);
            // roles is null if the entry has other attributes but not roleAttributeID, and this
            // loop then throws NullPointerException.
            for (int n = 0; n < roles.size(); n++) {
              String roleName = (String) roles.get(n);
              ret.add(roleName);
            }
          }
        }
      }
      // The cache entry for userDN is replaced with the new list, even an empty one, and only
      // after the whole search succeeds; a failure leaves the old entry in place.
      setRoleGroups(userDN, ret);
    } catch (Exception e) {
      throw e;
    } finally {
      // The context is opened for each call and always closed here, whether the search succeeds or
      // fails.
      if (context != null)
        context.close();
    }
    return ret;
  }

  /**
   * Retrieves LDAP password for a particular user from cache
   *
   * @param userDN
   * @return
   * @throws Exception
   */
  public String getCachedLDAPPassword(String userDN) throws Exception {
    return getLDAPPassword(userDN, true);
  }

  /*
   * Retrieve the role cache or initialize one if it is null.
   */
  protected Map<String, List<String>> getLdapRoleGroupsCache() {
    // ldapRolesCache is a static, synchronized map shared by every instance.
    if (ldapRolesCache == null) {
      ldapRolesCache = Collections.synchronizedMap(new HashMap<String, List<String>>());
    }
    return ldapRolesCache;
  }

  /*
   * Replace all role groups for this userDn.
   */
  private void setRoleGroups(String userDn, List<String> groups) {
    getLdapRoleGroupsCache().put(userDn, groups);
  }

  /*
   * Add the given role groups for this userDN.
   */
  private void setRoleGroups(String userDn, Group[] groups) {
    for (Group g : groups)
      addRoleGroup(userDn, g.getName());
  }

  /*
   * This functions adds a role group for an existing user.
   */
  private void addRoleGroup(String userDn, String groupName) {
    // The function always updates the cache after adding the role group.
    List<String> groups = getLdapRoleGroupsCache().get(userDn);
    if (groups == null) {
      groups = new ArrayList<String>();
    }
    // Add the role group to the list.
    groups.add(groupName);
    // Make sure the cache is updated.
    getLdapRoleGroupsCache().put(userDn, groups);
  }

  /*
   * This function retrieves the list of role groups for a userDn.
   */
  private List<String> getRoleGroups(String userDn) {
    // It may be null if it is not cached.
    return getLdapRoleGroupsCache().get(userDn);
  }

  /*
   * This function checks to see if role groups has been cached for this user.
   */
  protected boolean isRoleGroupsCached(String userDn) {
    // Check to see if there is a list for this userDN in the map.
    return getLdapRoleGroupsCache().get(userDn) != null;
  }

  /*
   * This function retrieves the role groups and checks to see if it should look
   * from the cache first.
   */
  protected List<String> getCachedRoleGroups(String userDn, boolean useCache) throws Exception {

    // It may be null and should be checked afterwards.
    if (useCache && isRoleGroupsCached(userDn))
      return getRoleGroups(userDn);
    return getLdapRoleGroups(userDn);
  }

  /**
   * Throws an Exception with the given error message
   *
   * @param msg
   *          error message to be logged as an exception
   * @throws Exception
   */
  protected void throwException(String msg) throws Exception {
    throw new Exception(msg);
  }

  /**
   * setup LDAP access environment: useful in some cases when we want to setup
   * different ldap bind users eg. admin ldap user
   *
   * @param bindDn
   *          the ldap user id
   * @param password
   *          ldap password related with user id
   * @param certContainer
   *          the certificate file container
   * @throws NamingException
   * @throws LdapException
   */
  public void setNewCtx(String bindDn, String password, TlsCertContainer certContainer, String connectionTimeout, String readTimeout)
      throws LdapException, NamingException {
    Properties env = setupEnv(bindDn, password, certContainer, connectionTimeout, readTimeout);

    try {
      // Unlike bind, this always reconnects, and closes the old context once the new one is open.
      // If the new context fails, ctx stays as it was. The stored bindDn, password and
      // certContainer are never updated.
      DirContext oldCtx = this.ctx;
      this.ctx = new InitialDirContext(env);
      if (oldCtx != null)
        oldCtx.close();
    } catch (NamingException e) {
      throw new LdapException(e);
    }
  }
}
