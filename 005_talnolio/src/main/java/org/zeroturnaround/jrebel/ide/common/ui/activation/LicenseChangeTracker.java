package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Compares the licence before the dialog opened with the one an activation gave.
 */
public class LicenseChangeTracker {

  /**
   * Either status may be null; both checks treat null as having no valid licence.
   */
  private final LicensingStatus before;
  private final LicensingStatus after;

  public LicenseChangeTracker(LicensingStatus before, LicensingStatus after) {
    this.before = before;
    this.after = after;
  }

  /** No valid licence before, a valid one now. */
  public boolean isLicenseActivatedForFirstTime() {
    // A licence that was already valid before the dialog opened never counts as a first
    // activation.
    return (before == null || !before.isValid()) && after != null && after.isValid();
  }

  /** The new licence is an evaluation (trial). */
  public boolean isTrialActivated() {
    // Missing licence info counts as no trial, even when the status is valid.
    return after != null && after.isValid() && after.getLicenseInfo() != null && after.getLicenseInfo().isEvaluation();
  }
}
