package com.talnolio.xrebel.licensing;

/**
 * Thrown when the license given is a suite license, which is meant for the License Server.
 */
public class LicenseSuiteException extends ManagedLicenseException {

  /**
   * Fixed, so serialized forms do not depend on a computed version id.
   */
  private static final long serialVersionUID = 1L;
}
