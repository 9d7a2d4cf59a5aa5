package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.util.BannerBuilder;

/**
 * Creates the proper banner builder based on which license is used.
 */
public class BannerFactory {

  /**
   * Create the proper banner builder for the given license.
   *
   * @param license the license used for this banner
   * @return the banner builder that can be used to append lines to the banner
   */
  public static BannerBuilder createBanner(License license) {
    // UNLICENSED takes precedence over the license type, so a managed license in that status gets
    // the error banner.
    if (license.getStatus() == License.LicenseStatus.UNLICENSED) {
      return new LicenseErrorBanner(license.getErrorMessage());

    } else if (license.getLicenseType() == LicenseType.MANAGED) {
      return new ManagedLicenseBanner(license);

    } else {
      return new LicenseBanner(license);
    }
  }

}
