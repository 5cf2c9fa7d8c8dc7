package ca.lanvetor.ldap.passwordretrieval.config;

import ca.lanvetor.ldap.passwordretrieval.exception.ConfigException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration values, read from a properties file or from system
 * arguments (-Dkey=value), which win over the file.
 */
public class ConfigHolder {

  /**
   * Filled once in the constructor; later changes to the file are not seen.
   */
  private Properties properties = new Properties();

  /**
   * Constructor.
   *
   * @param propertiesFile
   *          the path of the properties file to load
   * @throws ConfigException
   *           Occurs if the file cannot be read
   */
  public ConfigHolder(String propertiesFile) throws ConfigException {
    // try-with-resources closes the stream even when load fails.
    try (InputStream in = new FileInputStream(propertiesFile)) {
      properties.load(in);
    } catch (IOException e) {
      throw new ConfigException("Cannot read config file " + propertiesFile, e);
    }
  }

  /**
   * Returns a configuration value: the system property of that name if set,
   * else the file's value.
   *
   * @param key
   *          the configuration key
   * @return the value, or null if the key is set nowhere
   */
  public String get(String key) {
    // A system property set to "" is returned as "", not replaced by the file's value.
    return System.getProperty(key, properties.getProperty(key));
  }
}
