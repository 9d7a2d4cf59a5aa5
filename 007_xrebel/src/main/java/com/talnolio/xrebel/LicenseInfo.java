/*
 * Typed read-only view over a map of license attributes, where each getter reads one fixed key and
 * casts the value. A value of a different type than the getter expects causes a
 * ClassCastException. A missing key yields null, except that getInt yields -1 and getSeats yields
 * one seat.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.licensing.Seats;

import java.util.Date;
import java.util.Map;

public class LicenseInfo {

  protected Map<String, ?> values;

  public LicenseInfo(Map<String, ?> map) {
    values = map;
  }

  protected final String getString(String key) {
    return (String) values.get(key);
  }

  protected final Date getDate(String key) {
    return (Date) values.get(key);
  }

  /**
   * Returns -1 when the key is absent, so callers can tell "no value" apart from a real count.
   */
  protected final int getInt(String key) {
    Integer val = (Integer) values.get(key);
    return val != null ? val : -1;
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

  public static final LicenseInfo of(Map<String, ?> map) {
    return new LicenseInfo(map);
  }

  /**
   * Matches the enum constant name ignoring case; returns null when the key is missing, because
   * equalsIgnoreCase(null) is false, or when no constant matches.
   */
  public LicenseType getLicenseType() {
    String type = getString("Type");
    for (LicenseType t : LicenseType.values()) {
      if (t.name().equalsIgnoreCase(type)) {
        return t;
      }
    }
    return null;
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
   * Integer.parseInt throws NumberFormatException on null as well as non-numeric text, so a
   * missing or malformed "Seats" falls back to one seat; "5" gives Seats.of(5).
   */
  public Seats getSeats() {
    String seats = getString("Seats");
    try {
      return Seats.of(Integer.valueOf(Integer.parseInt(seats)));
    } catch (NumberFormatException ex) {
      return Seats.of(1);
    }
  }
}
