/*
 * Gives a read-only typed view over a map of license properties, where each getter casts the value
 * stored under a fixed key. A value of another type fails with ClassCastException, and a missing
 * key gives null for strings and dates.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.Seats;
import com.talnolio.xrebel.licensing.LicenseType;

import java.util.Date;
import java.util.Map;

public class LicenseDetails {
  protected Map<String, ?> values;

  public LicenseDetails(Map<String, ?> values) {
    this.values = values;
  }

  protected final String getString(String property) {
    return (String) values.get(property);
  }

  protected final Date getDate(String property) {
    return (Date) values.get(property);
  }

  /**
   * An absent value yields -1, so getValidDays returns -1 when "validDays" is not set.
   */
  protected final int getInt(String property) {
    Integer result = (Integer) values.get(property);

    return result != null ? result.intValue() : -1;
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

  public static final LicenseDetails of(Map<String, ?> values) {
    return new LicenseDetails(values);
  }

  public LicenseType getType() {
    return LicenseType.parse(getString("Type"));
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

  /**
   * Seats is stored as text. "5" gives Seats.of(5), while "abc" or a missing value falls back to a
   * single seat, because parseInt throws NumberFormatException on null as well.
   */
  public Seats getSeats() {
    String v = getString("Seats");

    try {
      return Seats.of(Integer.valueOf(Integer.parseInt(v)));
    } catch (NumberFormatException e) {
      return Seats.of(1);
    }
  }
}
