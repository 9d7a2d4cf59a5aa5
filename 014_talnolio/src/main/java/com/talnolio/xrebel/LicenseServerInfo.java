/*
 * Holds a license server URL, a user id and an optional offline lease in final fields.
 * LicServerLicenseSource builds these to choose how to fetch a lease and saves them as JSON in
 * preferences.
 */
package com.talnolio.xrebel;

public class LicenseServerInfo {
  public final String licenseServerUrl;
  public final String userId;
  public final License2 offlineLease;

  /**
   * Every field stays null.
   */
  public LicenseServerInfo() {
    this.licenseServerUrl = null;
    this.userId = null;
    this.offlineLease = null;
  }

  public LicenseServerInfo(String licenseServerUrl, String userId) {
    // Leaves offlineLease null, so a source built from it fetches an online lease.
    this(licenseServerUrl, userId, null);
  }

  public LicenseServerInfo(String licenseServerUrl, String userId, License2 offlineLease) {
    this.licenseServerUrl = licenseServerUrl;
    this.userId = userId;
    this.offlineLease = offlineLease;
  }

  @Override
  public String toString() {
    return "LicServerLicenseInfo{" +
      "licenseServerUrl='" + licenseServerUrl + '\'' +
      ", userId='" + userId + '\'' +
      ", offlineLease=" + offlineLease +
      '}';
  }
}
