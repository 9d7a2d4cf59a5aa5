package com.talnolio.xrebel;

import java.util.Locale;

public abstract class Platform {
  /**
   * True if running under Java 5 or later.
   */
  private static final boolean isJava15OrLater = System.getProperty("java.specification.version").compareTo("1.5") >= 0;
  /**
   * Matching "NDOWS" in the upper-cased name also catches spellings that start with "WIN".
   */
  private static final boolean isWindowsOs = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS") != -1;
  private static final boolean isWindows9x = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS 9") != -1 || System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS ME") != -1;
  /**
   * A missing data-model property is treated as 32-bit.
   */
  private static final boolean is32Bit = System.getProperty("sun.arch.data.model") == null || System.getProperty("sun.arch.data.model").equals("32");
  private static final boolean isMacOs = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("MAC") != -1;
  private static final boolean isLinuxOs = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("LINUX") != -1;
  private static final boolean isAmd64 = "amd64".equals(System.getProperty("os.arch"));

  public static boolean isWindows() {
    return isWindowsOs;
  }

  public static boolean isMac() {
    return isMacOs;
  }

  /**
   * A busy wait may spin without yielding only when another processor is left for the rest of the
   * application.
   */
  public static boolean isBusySpinAllowed() {
    return Runtime.getRuntime().availableProcessors() > 1;
  }

  /**
   * Returns a string uniquely identifying the given object
   * using the same base string representation as {@link Object#toString()}.
   *
   * @param o instance of a class, may be null.
   * @return the string identity of given object.
   */
  public static String identityString(Object o) {
    if (o == null) return "null";
    // Identity hash, so this ignores any toString or hashCode override on the object.
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * Returns a string identifying the given class by its name
   * and the identity of its class loader.
   *
   * @param clazz the class, may be null.
   * @return the string identity of given class.
   */
  public static String classIdentityString(Class<?> clazz) {
    if (clazz == null) return "null";
    // Classes with the same name in different loaders get different strings; a null loader shows
    // as "null".
    return clazz.getName() + "@" + identityString(clazz.getClassLoader());
  }
}
