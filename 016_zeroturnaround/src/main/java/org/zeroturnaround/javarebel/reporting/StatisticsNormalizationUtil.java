package org.zeroturnaround.javarebel.reporting;

/**
 * Normalizes values before they go into usage statistics.
 */
public class StatisticsNormalizationUtil {

  /**
   * The Java major version of a java.version string: "1.8.0_292" gives "8", "17.0.2" gives "17",
   * "21-ea" gives "21". A value that does not start with a number is returned as it is.
   */
  public static String normalizeJavaMajor(String javaVersion) {
    if (javaVersion == null) {
      return null;
    }
    String v = javaVersion.trim();
    // This drops the old "1." prefix: "1.8.0_292" becomes "8.0_292", whose leading digits give
    // "8".
    if (v.startsWith("1.")) {
      v = v.substring(2);
    }
    int end = 0;
    while (end < v.length() && Character.isDigit(v.charAt(end))) {
      end++;
    }
    // When no digit leads, the input is returned untrimmed and with any "1." prefix kept.
    return end == 0 ? javaVersion : v.substring(0, end);
  }
}
