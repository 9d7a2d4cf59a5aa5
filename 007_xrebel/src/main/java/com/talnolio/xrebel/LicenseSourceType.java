/*
 * Names the two license source kinds and converts them to and from stored strings.
 */
package com.talnolio.xrebel;

public enum LicenseSourceType {
  DEDICATED, LICSERVER;

  /**
   * Case-sensitive; null or any other string gives DEDICATED.
   */
  public static LicenseSourceType fromString(String type) {
    if ("licServer".equals(type)) {
      return LICSERVER;
    }
    return DEDICATED;
  }

  public String toValue() {
    return this == LICSERVER ? "licServer" : "dedicated";
  }
}
