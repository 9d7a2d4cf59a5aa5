package org.zeroturnaround.common.util;

import java.util.Locale;

public final class EnvironmentUtil {

  private EnvironmentUtil() {
  }

  public static boolean isWindows() {
    // The empty default keeps a missing os.name from throwing. English lowercasing keeps the test
    // independent of the default locale.
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
  }
}
