/*
 * Renders the status lines for a license obtained through a license server: the type name, the
 * server URL and, when an offline lease exists, its end date.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseType;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

class ManagedLicenseMessage extends TextReport {

  private final LicenseServerInfo info;

  ManagedLicenseMessage(LicenseServerInfo info) {
    this.info = info;
  }

  protected void buildReport() {
    addLine(" License type: " + LicenseType.MANAGED.name().toLowerCase(Locale.ENGLISH));
    addLine(" License Server @ " + info.licenseServerUrl);
    if (info.offlineLease != null) {
      // validUntil is held as a string of epoch milliseconds; it is parsed to a long before
      // formatting as a long English date.
      addLine(" Offline until "
          + DateFormatter.forStyle(DateFormat.LONG, Locale.ENGLISH).format(new Date(Long.parseLong(info.offlineLease.validUntil))));
    }
  }
}
