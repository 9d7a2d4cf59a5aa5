/*
 * Builds the status text for a managed license: who it is licensed to, an optional comment and the
 * license server. For an offline activation it adds the end date and, if expired, a bordered
 * warning.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

import java.text.DateFormat;
import java.util.Locale;

public class OfflineLicenseMessage extends TextReport {

  private final License l;

  OfflineLicenseMessage(License l) {
    this.l = l;
  }

  protected void buildReport() {
    if (l.isActive()) {
      addLine(" This product is licensed to " + l.getOrganization());
    } else {
      addLine(" This product is unlicensed!");
    }
    if (l.getComment() != null) {
      addLine(" " + l.getComment());
    }
    addLine(" License Server @ " + l.getLicenseServerUrl());

    // The expiry banner sits inside the offline branch, so an expired license that is not offline
    // gets no banner here.
    if (l.isOffline()) {
      addLine(" Offline until " + DateFormatter.forStyle(DateFormat.LONG, Locale.ENGLISH).format(l.getValidUntil()));
      if (isExpired(l)) {
        addBlankLine();
        addBorder();
        addLine("           Your offline activation key is EXPIRED!");
        addBorder();
        addBlankLine();
        addLine(" Connect to the License Server @ " + l.getLicenseServerUrl());
      }
    }
  }

  private boolean isExpired(License l) {
    return l.getStatus() == License.LicenseStatus.EXPIRED;
  }
}
