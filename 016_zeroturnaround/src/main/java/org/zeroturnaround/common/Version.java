package org.zeroturnaround.common;

/**
 * A dotted version with an optional "-qualifier", compared part by part ("1.10" is after "1.9",
 * "1.0" is after "1.0-beta").
 */
public class Version implements Comparable<Version> {

  private final String version;
  private final String base;
  private final String qualifier;

  public Version(String version) {
    // Whitespace is dropped first, so "1. 2" equals "1.2".
    this.version = version.replaceAll("[ \t\n\r]", "");
    int qIdx = this.version.indexOf('-');
    base = (qIdx == -1 ? this.version : this.version.substring(0, qIdx));
    // Only the first '-' splits; a trailing '-' gives an empty qualifier, the same as none.
    qualifier = (qIdx == -1 || qIdx == this.version.length() - 1 ? "" : this.version.substring(qIdx + 1));
  }

  public boolean isAfter(Version other) {
    return compareTo(other) > 0;
  }

  @Override
  public int compareTo(Version other) {
    String[] parts1 = base.split("\\.");
    String[] parts2 = other.base.split("\\.");
    for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
      // Parts compare by leading number, then the rest as text; a missing number or suffix sorts
      // first. Example: "10" is after "9", "2a" after "2".
      int c = compareNullable(leadingNumber(parts1[i]), leadingNumber(parts2[i]));
      if (c != 0) {
        return c;
      }
      c = compareNullable(nonNumericSuffix(parts1[i]), nonNumericSuffix(parts2[i]));
      if (c != 0) {
        return c;
      }
    }
    // When the shared parts tie, more parts wins, so "1.0.0" is after "1.0".
    return parts1.length != parts2.length
        ? Integer.compare(parts1.length, parts2.length)
        : compareQualifiers(this.qualifier, other.qualifier);
  }

  private static Integer leadingNumber(String s) {
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i))) {
      i++;
    }
    return i == 0 ? null : Integer.valueOf(s.substring(0, i));
  }

  private static String nonNumericSuffix(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return s.substring(i);
      }
    }
    return null;
  }

  private static <T extends Comparable<T>> int compareNullable(T a, T b) {
    if (a == b) return 0;
    if (a == null || b == null) return a == null ? -1 : 1;
    return a.compareTo(b);
  }

  private static int compareQualifiers(String s1, String s2) {
    if (s1.equals(s2)) return 0;
    if (s1.isEmpty()) return 1;
    if (s2.isEmpty()) return -1;
    return s1.compareTo(s2);
  }

  @Override
  public int hashCode() {
    return version.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && version.equals(((Version) o).version);
  }

  @Override
  public String toString() {
    return version;
  }
}
