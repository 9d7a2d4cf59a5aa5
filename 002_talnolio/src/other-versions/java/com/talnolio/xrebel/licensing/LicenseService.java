package com.talnolio.xrebel.licensing;

/**
 * Managing service for licenses.
 */
public interface LicenseService {

  /** Whether the current XRebel installation is licensed. */
  boolean isLicensed();

  License getLicense();

  /** Activates XRebel using a license key. */
  License activate(String activationKey) throws LicenseException;

  /** Activates XRebel using a license file's byte array. */
  License activateFromBytes(byte[] licenseBytes) throws LicenseException;

  /** Activates XRebel using captured credentials. */
  License activateWithCredentials(String username, String password) throws LicenseException;

  void reset();

  /** A unique identifier tied to this installation. */
  String getInstallationGuid();

  License.LicenseState getLicenseState();

  License evaluate(int days) throws LicenseMessageException;

  /** Starts an XRebel trial. */
  License startTrial() throws LicenseMessageException;

}
