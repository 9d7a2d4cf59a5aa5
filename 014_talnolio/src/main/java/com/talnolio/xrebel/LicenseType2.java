/*
 * Maps license types to and from their stored string values; fromValue treats any value other than
 * "licServer", including null, as DEDICATED.
 */
package com.talnolio.xrebel;

public enum LicenseType2 {
  DEDICATED,
  LICSERVER; // also known as "team licences"

  public static LicenseType2 fromValue(String value) {
    if ("licServer".equals(value)) {
      return LICSERVER;
    } else {
      return DEDICATED;
    }
  }

  public String getValue() {
    if (this == LICSERVER) {
      return "licServer";
    } else {
      return "dedicated";
    }
  }
}
