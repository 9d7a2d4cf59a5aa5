package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

/**
 * Provides access and reload of the license from a particular source. This interface hides whether
 * the license is in a file on disk, or behind a remote server.
 */
public interface LicenseSource {

  /**
   * Whether this source is a dedicated license or a license server; its string value is saved as
   * the preferred license on activation.
   */
  LicenseType2 getType();

  /**
   * Returns the currently used license.
   */
  License getLicense();

  /** Reloads the license from its source. */
  void reload();
}
