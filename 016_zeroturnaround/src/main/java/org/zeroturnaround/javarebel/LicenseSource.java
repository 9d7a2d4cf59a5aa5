package org.zeroturnaround.javarebel;

/** Where a licence in force comes from. */
public enum LicenseSource {
  /** A lease of a licence server. */
  SERVER
}
