/*
 * Fills the banner body for a license served by a license server. It shows licensed or unlicensed
 * according to isActive, the optional comment and the server URL. For offline licenses it adds the
 * offline end date, plus an expiry block when the status is EXPIRED. Online licenses never show an
 * end date or the expiry block.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.util.BannerBuilder;

import java.util.Locale;

public class ManagedLicenseBanner extends BannerBuilder {

  private final License license;

  ManagedLicenseBanner(License license) {
    this.license = license;
  }

  @Override
  protected void addBody() {
    if (license.isActive()) {
      addLine(" This product is licensed to " + license.getOrganization());
    } else {
      addLine(" This product is unlicensed!");
    }

    if (license.getComment() != null) {
      addLine(" " + license.getComment());
    }

    addLine(" License Server @ " + license.getLicenseServerUrl());
    // Expiry is checked only inside the offline branch, so an EXPIRED online license gets no
    // warning block here.
    if (license.isOffline()) {
      addLine(" Offline until " + FastDateFormat.getDateInstance(FastDateFormat.LONG, Locale.ENGLISH).format(license.getValidUntil()));
      if (isExpired(license)) {
        addLine();
        addSection();
        addLine("           Your offline activation key is EXPIRED!");
        addSection();
        addLine();
        addLine(" Connect to the License Server @ " + license.getLicenseServerUrl());
      }
    }
  }

  private boolean isExpired(License l) {
    return l.getStatus() == License.LicenseStatus.EXPIRED;
  }

}
