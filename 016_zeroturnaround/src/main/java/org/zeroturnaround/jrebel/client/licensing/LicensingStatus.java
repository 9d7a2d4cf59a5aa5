package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;

/**
 * A licensing status as last seen by the IDE client. Until a licence check has reported, the
 * status is {@link #LOADING}: not valid and without a licence-server licence.
 */
public class LicensingStatus {

  /**
   * LOADING differs from NOT_ACTIVATED only in the loading flag. Neither holds a licence or a
   * failure.
   */
  public static final LicensingStatus LOADING = new LicensingStatus(true, false, false);
  /** Loaded: no licence is in force. */
  public static final LicensingStatus NOT_ACTIVATED = new LicensingStatus(false, false, false);

  private final boolean loading;
  private final boolean valid;
  private final boolean serverLicense;
  /** null unless an activation gave a licence. */
  public final Licensing.SDKLicenseInfo license;
  /** null unless an activation failed (or waits for the user, see {@link Licensing.ActivationException#isPending()}). */
  public final Licensing.ActivationException activationStatus;

  private LicensingStatus(boolean loading, boolean valid, boolean serverLicense) {
    this(loading, valid, serverLicense, null, null);
  }

  private LicensingStatus(boolean loading, boolean valid, boolean serverLicense, Licensing.SDKLicenseInfo licenseInfo,
      Licensing.ActivationException failure) {
    this.loading = loading;
    this.valid = valid;
    this.serverLicense = serverLicense;
    this.license = licenseInfo;
    this.activationStatus = failure;
  }

  /** The status after an activation that gave this licence. */
  public static LicensingStatus of(Licensing.SDKLicenseInfo licenseInfo) {
    // The server flag is fixed from the licence source at creation. A null licence throws
    // NullPointerException.
    return new LicensingStatus(false, licenseInfo.isValid(), licenseInfo.getLicenseSource() == LicenseSource.SERVER, licenseInfo, null);
  }

  /** The status after an activation that failed. */
  public static LicensingStatus failed(Licensing.ActivationException failure) {
    // A pending activation also lands here: not valid, with the exception kept.
    return new LicensingStatus(false, false, false, null, failure);
  }

  /** null unless an activation gave a licence. */
  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return license;
  }

  /** null unless an activation failed. */
  public Licensing.ActivationException getFailure() {
    return activationStatus;
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean isValid() {
    return valid;
  }

  /** Whether an activation gave a licence that is valid. */
  public boolean hasValidLicenseType() {
    // Unlike isValid, this asks the licence now rather than using the flag stored at creation.
    return license != null && license.isValid();
  }

  /** Whether the licence comes from a licence server. */
  public boolean hasServerLicense() {
    return serverLicense;
  }

  @Override
  public String toString() {
    // Loading takes precedence, then a failure, then validity.
    return loading ? "LicensingStatus{loading}"
        : activationStatus != null ? "LicensingStatus{" + activationStatus + "}"
        : "LicensingStatus{valid=" + valid + "}";
  }
}
