/*
 * Maps the config string to a mode and back; only the exact, case-sensitive "licServer" gives
 * LICSERVER, and anything else, null included, gives DEDICATED.
 */
package com.talnolio.xrebel;

public enum LicenseMode {
  DEDICATED, LICSERVER;

  public static LicenseMode fromString(String preferredMode) {
    if ("licServer".equals(preferredMode)) {
      return LICSERVER;
    } else {
      return DEDICATED;
    }
  }

  public String toConfigValue() {
    if (this == LICSERVER) {
      return "licServer";
    } else {
      return "dedicated";
    }
  }
}
