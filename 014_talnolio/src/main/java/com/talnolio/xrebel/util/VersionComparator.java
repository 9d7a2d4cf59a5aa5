package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

/**
 * Allows comparing XRebel versions.
 */
public class VersionComparator {
  /**
   * True when version a is later than b, as defined by compare.
   */
  public static boolean isNewer(String a, String b) {
    return compare(a, b) > 0;
  }

  public static boolean isOlder(String a, String b) {
    return compare(a, b) < 0;
  }

  /**
   * Compares two XRebel versions.
   * <br>
   * Anything from the first "-" on is ignored; the rest is compared part by part between the dots.
   */
  public static int compare(String version1, String version2) {
    if (version1 == null || version2 == null) {
      throw new IllegalArgumentException("Cannot compare null versions: " + version1 + " " + version2);
    }

    version1 = trim(version1);
    version2 = trim(version2);
    String[] v1Parts = StringUtils.split(version1, '.');
    String[] v2Parts = StringUtils.split(version2, '.');

    // Runs to the longer array; when all shared parts are equal, the version with more parts is
    // newer, so "1.2" is older than "1.2.1".
    for (int i = 0; i < v1Parts.length || i < v2Parts.length; i++) {
      if (i >= v1Parts.length) {
        return -1;
      }
      if (i >= v2Parts.length) {
        return 1;
      }
      String v1Part = v1Parts[i];
      String v2Part = v2Parts[i];

      int partComp;
      // "10" against "9" compares as numbers, 10 > 9. If either part is not numeric, both are
      // compared as text, so "10" sorts before "9a".
      try {
        // numeric parts compare as numbers, anything else as text
        partComp = Integer.valueOf(v1Part).compareTo(Integer.valueOf(v2Part));
      }
      catch (Exception e) {
        partComp = v1Part.compareTo(v2Part);
      }

      if (partComp != 0) {
        return partComp;
      }
    }

    return 0;
  }

  private static String trim(String version) {
    int sepPos = version.indexOf('-');
    // A '-' at position 0 is kept, since only sepPos > 0 trims.
    if (sepPos > 0) {
      return version.substring(0, sepPos);
    }
    else {
      return version;
    }
  }
}
