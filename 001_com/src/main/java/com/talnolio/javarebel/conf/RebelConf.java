package com.talnolio.javarebel.conf;

/**
 * The client's rebel.* settings, read from the JVM's system properties.
 */
public final class RebelConf {

  private RebelConf() {
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  public static String getString(String name, String defaultValue) {
    String value = getProperty(name);
    return value != null ? value : defaultValue;
  }

  /** A missing or non-numeric value gives the default. */
  public static int getInteger(String name, int defaultValue) {
    String value = getProperty(name);
    if (value == null) {
      return defaultValue;
    }
    try {
      // Surrounding spaces are allowed: " 42 " gives 42, while "4.2" gives the default.
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static boolean getBooleanOrDefault(String name, boolean defaultValue) {
    String value = getProperty(name);
    // Any set value other than "true", in any case, gives false rather than the default: "yes" is
    // false.
    return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
  }
}
