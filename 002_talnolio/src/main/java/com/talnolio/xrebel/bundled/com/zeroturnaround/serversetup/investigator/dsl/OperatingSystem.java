/*
 * Tells Windows, Linux and macOS apart by the prefix of the os.name property, lowercased once at
 * class load.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl;

import java.util.Locale;

public enum OperatingSystem {
  WINDOWS, LINUX, MAC_OS, UNKNOWN;
  
  
  private final static String OS_NAME;
  static {
    // A missing property gives an empty string, so all three checks return false.
    OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  }

  public static boolean isWindows() {
    return OS_NAME.startsWith("win");
  }

  public static boolean isLinux() {
    return OS_NAME.startsWith("linux");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }
}
