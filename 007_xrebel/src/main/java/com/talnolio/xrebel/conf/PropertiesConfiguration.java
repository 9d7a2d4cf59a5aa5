package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.sdk.SecurityController;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>Settings reader, that hierarchically fetches values, by trying the following order:</p>
 * <ol>
 *   <li>system properties</li>
 *   <li>environment variables</li>
 *   <li>properties, set in this class</li>
 * </ol>
 */
public class PropertiesConfiguration implements PropertySource {

  /**
   * Filled only by the constructors, so the null check in getProperty never fails.
   */
  private final Properties properties = new Properties();

  public PropertiesConfiguration(Map<String, String> properties) {
    this.properties.putAll(properties);
  }

  public PropertiesConfiguration(Properties properties) {
    this.properties.putAll(properties);
  }

  /**
   * The order of priority:
   * - property from system properties, if exists
   * - environment var, if exists
   * - property set in this configuration
   */
  @Override
  public String getProperty(String key) {
    // System properties and environment variables are looked up under the same key. A key such as
    // "xrebel.license" therefore overrides the file value from either source.
    String result = getSystemProperty(key);
    if (result != null) {
      return result;
    }
    result = getEnvironmentVariable(key);
    if (result != null) { return result; }

    if (this.properties != null) {
      result = this.properties.getProperty(key);
      return result;
    }

    return null;
  }

  private static String getSystemProperty(final String name) {
    // Reads run without the security manager, so a restrictive policy cannot hide overrides.
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<String>(){
      @Override
      public String run() {
        return System.getProperty(name);
      }
    });
  }

  private static String getEnvironmentVariable(final String name) {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<String>(){
      @Override
      public String run() {
        return System.getenv(name);
      }
    });
  }

  /**
   * Common keys set is output of: system properties, environment vars and local property keys,
   * as these properties can be read from anywhere.
   *
   * @return all known property keys
   */
  public Set<String> getAllKeys() {
    Set<String> allKeys = SetFactory.newSet();
    // Casts every key to String. A non-String system property key would throw ClassCastException.
    for (Iterator i = System.getProperties().keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      allKeys.add((String) key);
    }
    // Unlike the lookups in getProperty, this reads the environment under the caller's own
    // permissions.
    Map<String, String> environment = System.getenv();
    allKeys.addAll(environment.keySet());

    for (Iterator i = this.properties.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      allKeys.add(key);
    }

    return allKeys;
  }
}
