/*
 * Immutable holder for the license-server address, the user id and an optional offline lease, with
 * a readable toString.
 */
package com.talnolio.xrebel;

/** License server URL, user id and optional offline lease. */
public class LicenseRequest {

  /**
   * The fields are public and final, so callers read them directly and the values are fixed at
   * construction.
   */
  public final String licenseServerUrl;
  public final String userId;
  public final Lease offlineLease;

  @SuppressWarnings("unused")
  public LicenseRequest() {
    this.licenseServerUrl = null;
    this.userId = null;
    this.offlineLease = null;
  }

  public LicenseRequest(String licenseServerUrl, String userId) {
    // Delegates with a null offline lease.
    this(licenseServerUrl, userId, null);
  }

  public LicenseRequest(String licenseServerUrl, String userId, Lease offlineLease) {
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
