package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.licensing.License.LicenseStatus;

/**
 * Licensing as the rest of the agent sees it: the current license, activation, and going offline
 * or online with a license server. Implemented by LicensingServiceImpl, which delegates to
 * LicenseManager2 once initialized.
 */
public interface LicenseManager {

  LicenseManager2 getLicensing();

  /**
   * The interface comment says that before initialization the implementation does not delegate
   * yet, so check this first.
   */
  boolean isInitialized();

  boolean isLicensed();

  License getLicense();

  /**
   * Each activate form throws LicenseActivationException on failure; its message is the server's
   * text or the error code's.
   */
  License activate(String licenseString) throws LicenseActivationException;

  License activate(byte[] licenseBytes) throws LicenseActivationException;

  License activate(String url, String email) throws LicenseActivationException;

  void refresh();

  String getStatusText();

  LicenseStatus getStatus();

  /** Takes an offline lease for the given number of days. */
  License getLicenseAt(int validity) throws LicenseActivationException;

  /** Returns the offline lease and goes back online. */
  License getTrialLicense() throws LicenseActivationException;

  void initialize();
}
