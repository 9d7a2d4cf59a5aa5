/*
 * Wraps a map of license attributes and offers typed getters for fixed keys, casting each value as
 * it is read. The map reference is stored without copying, so later changes to it show through. A
 * value of the wrong type fails with ClassCastException on access.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.Seats;
import com.talnolio.xrebel.licensing.LicenseType;

import java.util.Date;
import java.util.Map;

public class LicenseData {
  protected Map<String, ?> data;

  public LicenseData(Map<String, ?> licenseData) {
    this.data = licenseData;
  }

  /**
   * Returns null for a missing key.
   */
  protected final String getString(String key) {
    return (String) data.get(key);
  }

  protected final Date getDate(String key) {
    return (Date) data.get(key);
  }

  protected final int getInt(String key) {
    Integer val = (Integer) data.get(key);
    // A missing entry reads as -1; for example, with no validDays key getValidDays returns -1.
    return val != null ? val.intValue() : -1;
  }

  public String getVersion() {
    return getString("version");
  }

  public String getUid() {
    return getString("uid");
  }

  public String getName() {
    return getString("Name");
  }

  public String getOrganization() {
    return getString("Organization");
  }

  public String getEmail() {
    return getString("Email");
  }

  public String getComment() {
    return getString("Comment");
  }

  public String getOrderId() {
    return getString("OrderId");
  }

  public String getZeroId() {
    return getString("ZeroId");
  }

  public static final LicenseData of(Map<String, ?> licenseData) {
    return new LicenseData(licenseData);
  }

  public LicenseType getType() {
    // LicenseType.parse receives null when there is no Type entry.
    String val = getString("Type");
    return LicenseType.parse(val);
  }

  public Date getValidFrom() {
    return getDate("validFrom");
  }

  public Date getValidUntil() {
    return getDate("validUntil");
  }

  public int getValidDays() {
    return getInt("validDays");
  }

  public Seats getSeats() {
    // The value must be a String, or the cast throws outside the try; for example "25" gives
    // Seats.of(25).
    String seats = (String) data.get("Seats");
    try {
      return Seats.of(Integer.parseInt(seats));
    } catch (NumberFormatException e) {
      // missing or malformed seat count means a single seat
      return Seats.of(1);
    }
  }

}
