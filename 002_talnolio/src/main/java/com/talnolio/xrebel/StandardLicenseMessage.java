/*
 * Builds the status text for a regular license: holder, optional comment, type and validity dates,
 * then at most one banner. Banners are checked in the order expired, not yet active, expiring
 * soon. Because of that order, an expired license never also gets the expiring-soon text.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.CalendarUtil;
import com.talnolio.xrebel.licensing.License;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StandardLicenseMessage extends TextReport {

  private final License l;

  StandardLicenseMessage(License l) {
    this.l = l;
  }

  protected void buildReport() {

    addLine(" This product is licensed to " + l.getName() + " (" + l.getOrganization() + ") ");
    if (l.getComment() != null) {
      addLine("   " + l.getComment());
    }
    addBlankLine();
    addLine(" License type: " + l.getLicenseTypeName().toLowerCase(Locale.ENGLISH));
    addLine(" Valid from: " + DateFormatter.forStyle(DateFormat.LONG, Locale.ENGLISH).format(l.getValidFrom()));
    addLine(" Valid until: " + DateFormatter.forStyle(DateFormat.LONG, Locale.ENGLISH).format(l.getValidUntil()));

    if (isExpired(l)) {
      addBlankLine();
      addBorder();
      addLine("           Your license is EXPIRED!");
      addBorder();
      addBlankLine();
      addLine(" Renew your license at:\n");
      // With no order id, or an empty one, the link goes to the general shop page; otherwise it
      // goes to the renewal page for that order.
      if (l.getOrderId() == null || "".equals(l.getOrderId())) {
        addLine("    http://shop.example/buy");
      } else {
        addLine("    http://shop.example/order/" + l.getOrderId() + "/renew");
      }
    } else if (isNotYetActive(l)) {
      addBlankLine();
      addBorder();
      addLine("           Your license is NOT ACTIVE YET!");
      addBorder();
      addBlankLine();
      addLine(" If you wish to start using XRebel immediately, please contact");
      addLine(" sales@shop.example");
    } else if (isExpiringSoon(l)) {
      addBlankLine();
      addBorder();
      addLine("         Your license is about to EXPIRE!");
      addBorder();
      addBlankLine();
      addLine(" This license will expire in " + daysUntilExpiry(l) + " days and XRebel will");
      addLine(" stop working after that. Renew your license at:\n");

      if (l.getOrderId() == null || "".equals(l.getOrderId())) {
        addLine("    http://shop.example/buy");
      } else {
        addLine("    http://shop.example/order/" + l.getOrderId() + "/renew");
      }
    }
  }

  private boolean isExpired(License l) {
    return l.getStatus() == License.LicenseStatus.EXPIRED;
  }

  private boolean isNotYetActive(License l) {
    return l.getStatus() == License.LicenseStatus.NOT_YET_ACTIVE;
  }

  /**
   * True when CalendarUtil reports a non-negative millisecond difference between the end date and
   * now and a day difference of at most 7.
   */
  private boolean isExpiringSoon(License l) {
    Calendar validUntil = l.getValidUntil();
    Calendar now = Calendar.getInstance();
    long millisBetween = CalendarUtil.getDifferenceInMillis(validUntil, now);
    int daysBetween = CalendarUtil.getDifferenceInDays(validUntil, now);

    return millisBetween >= 0 && daysBetween <= 7;
  }

  /**
   * Uses the same day difference as isExpiringSoon, so when the banner shows, the printed count is
   * at most 7.
   */
  private int daysUntilExpiry(License l) {
    return CalendarUtil.getDifferenceInDays(l.getValidUntil(), Calendar.getInstance());
  }

}
