package com.talnolio.xrebel.licensing;

/**
 * Thrown when the license bytes hold a managed license, which is meant for the License Server.
 */
public class WrongLicenseTypeException extends ManagedLicenseException {

  /**
   * Fixed, so serialized forms do not depend on a computed version id.
   */
  private static final long serialVersionUID = 1L;
}
