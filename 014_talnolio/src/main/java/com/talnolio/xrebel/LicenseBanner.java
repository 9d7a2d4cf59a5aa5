/*
 * Fills the banner body for a non-managed license: licensee, optional comment, license type, and
 * validity dates in long English format, followed by at most one warning block. The status checks
 * are ordered so an EXPIRED license shows only the expiry block and a NOT_YET_ACTIVE one only the
 * not-active block. The expiring-soon block is considered only when neither status applies.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.util.BannerBuilder;
import com.talnolio.xrebel.util.CalendarUtil;

import java.util.Calendar;
import java.util.Locale;

public class LicenseBanner extends BannerBuilder {

  private final License license;

  /**
   * Package-private; BannerFactory creates it for licenses that are neither UNLICENSED nor
   * MANAGED.
   */
  LicenseBanner(License license) {
    this.license = license;
  }

  @Override
  protected void addBody() {
    addLine(" This product is licensed to " + license.getName() + " (" + license.getOrganization() + ") ");
    if (license.getComment() != null) {
      addLine("   " + license.getComment());
    }

    addLine();
    // Lower-cased with Locale.ENGLISH so the output does not depend on the default locale, such as
    // the Turkish dotless i.
    addLine(" License type: " + license.getLicenseTypeName().toLowerCase(Locale.ENGLISH));
    addLine(" Valid from: " + FastDateFormat.getDateInstance(FastDateFormat.LONG, Locale.ENGLISH).format(license.getValidFrom()));
    addLine(" Valid until: " + FastDateFormat.getDateInstance(FastDateFormat.LONG, Locale.ENGLISH).format(license.getValidUntil()));

    if (isExpired(license)) {
      addLine();
      addSection();
      addLine("           Your license is EXPIRED!");
      addSection();
      addLine();
      addLine(" Renew your license at:\n");
      // A null or empty order id falls back to the generic product link; the same rule repeats in
      // the expiring-soon branch.
      if (license.getOrderId() != null && !"".equals(license.getOrderId())) {
        addLine("    http://shop.example/order/" + license.getOrderId() + "/renew");
      } else {
        addLine("    https://product.example/");
      }
    } else if (isNotActiveYet(license)) {
      addLine();
      addSection();
      addLine("           Your license is NOT ACTIVE YET!");
      addSection();
      addLine();
      addLine(" If you wish to start using XRebel immediately, please contact");
      addLine(" support@product.example");
    } else if (isExpiringSoon(license)) {
      addLine();
      addSection();
      addLine("         Your license is about to EXPIRE!");
      addSection();
      addLine();
      addLine(" This license will expire in " + daysUntilExpiry(license) + " days and XRebel will");
      addLine(" stop working after that. Renew your license at:\n");
      if (license.getOrderId() != null && !"".equals(license.getOrderId())) {
        addLine("    http://shop.example/order/" + license.getOrderId() + "/renew");
      } else {
        addLine("    https://product.example/");
      }
    }
  }

  private boolean isExpired(License l) {
    return l.getStatus() == License.LicenseStatus.EXPIRED;
  }

  private boolean isNotActiveYet(License l) {
    return l.getStatus() == License.LicenseStatus.NOT_YET_ACTIVE;
  }

  /**
   * @return <code>true</code>, when the license has not expired yet and expires within 7 days
   */
  private boolean isExpiringSoon(License l) {
    // Both the millisecond difference and the whole-day count come from CalendarUtil with endsAt
    // first. The result needs the first to be non-negative and the second to be at most 7, so a
    // count of 7 still qualifies and 8 does not.
    Calendar endsAt = l.getValidUntil();
    Calendar now = Calendar.getInstance();

    long diff = CalendarUtil.getDifferenceInMillis(endsAt, now);
    int daysUntilExpiry = CalendarUtil.getDifferenceInDays(endsAt, now);

    return diff >= 0 && daysUntilExpiry <= 7;
  }

  /**
   * Repeats the day count from isExpiringSoon with a fresh now; it is used only for the number
   * shown in the message.
   */
  private int daysUntilExpiry(License l) {
    Calendar endsAt = l.getValidUntil();
    Calendar now = Calendar.getInstance();
    return CalendarUtil.getDifferenceInDays(endsAt, now);
  }
}
