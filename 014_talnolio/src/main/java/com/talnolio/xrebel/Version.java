/*
 * Parses a version string and orders versions dot part by dot part, then by qualifier. Whitespace
 * is stripped and the text is split at the first '-': "1.2.3-beta" gives base "1.2.3" and
 * qualifier "beta", while "1.2-" gives an empty qualifier.
 */
package com.talnolio.xrebel;

public class Version implements Comparable {

  private final String version;
  private final String base;
  private final String qualifier;

  public Version(String version) {
    this.version = version.replaceAll("[ \t\n\r]", "");
    int qIdx = this.version.indexOf('-');
    base = (qIdx == -1 ? this.version : this.version.substring(0, qIdx));
    qualifier = (qIdx == -1 || qIdx == this.version.length() - 1 ? "" : this.version.substring(qIdx + 1));
  }

  /**
   * Each dot part compares its leading number, then its non-digit rest, with a missing piece
   * ranking lower: "1.10" beats "1.9", and "2a" beats "2". If one base is a prefix of the other,
   * the longer wins ("1.2.1" > "1.2"). Equal bases rank no qualifier above any, so "1.0" >
   * "1.0-beta".
   */
  public int compareVersions(Version other) {
    String[] parts1 = base.split("\\.");
    String[] parts2 = other.base.split("\\.");
    for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
      int c = compareNullable(leadingNumber(parts1[i]), leadingNumber(parts2[i]));
      if (c != 0) {
        return c;
      }
      c = compareNullable(nonNumericSuffix(parts1[i]), nonNumericSuffix(parts2[i]));
      if (c != 0) {
        return c;
      }
    }

    return parts1.length != parts2.length
      ? compareNullable(parts1.length, parts2.length)
      : compareStrings(this.qualifier, other.qualifier);
  }

  private Integer leadingNumber(String s) {
    String numStr = s;
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        numStr = s.substring(0, i);
        break;
      }
    }
    // Returns null for a part starting with a non-digit, such as "rc1"; an all-digit part is
    // parsed whole.
    return numStr.length() == 0 ? null : Integer.parseInt(numStr);
  }

  private String nonNumericSuffix(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return s.substring(i);
      }
    }
    return null;
  }

  private <T extends Comparable<T>> int compareNullable(T a, T b) {
    if (a == b) return 0;

    if (a == null || b == null) return a == null ? -1 : 1;
    return a.compareTo(b);
  }

  private int compareStrings(String s1, String s2) {
    if (s1.equals(s2)) return 0;

    if (s1.equals("")) return 1;
    if (s2.equals("")) return -1;
    return s1.compareTo(s2);
  }

  @Override
  public int hashCode() {
    return version.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass())
      return false;

    Version version1 = (Version) o;
    // Equality uses the whitespace-stripped text, so " 1.0" equals "1.0".
    return version.equals(version1.version);
  }

  @Override
  public String toString() {
    return version;
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for an argument that is not a Version.
    return compareVersions((Version) o);
  }
}
