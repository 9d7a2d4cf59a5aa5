package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseType;

/**
 * Creates messages with the XRebel license status.
 */
public class LicenseMessageFactory {


  /**
   * Creates a {@link TextReport} with the XRebel license status:
   * {@linkplain NoLicenseMessage} for unlicensed versions,
   * {@linkplain OfflineLicenseMessage} for managed licenses,
   * {@linkplain StandardLicenseMessage} otherwise.
   * @param license the license
   * @return the report
   */
  public static TextReport forLicense(License license) {
    // Unlicensed is checked first, so even a managed license in that state gets NoLicenseMessage.
    if (license.getStatus() == License.LicenseStatus.UNLICENSED) { // Unlicensed
      return new NoLicenseMessage();
    }
    if (license.getLicenseType() == LicenseType.MANAGED) {
      return new OfflineLicenseMessage(license);
    }
    return new StandardLicenseMessage(license);
  }

  public static TextReport forManaged(LicenseServerInfo info) {
    return new ManagedLicenseMessage(info);
  }
}
