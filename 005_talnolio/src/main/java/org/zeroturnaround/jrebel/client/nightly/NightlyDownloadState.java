package org.zeroturnaround.jrebel.client.nightly;

/** Stages of a nightly agent download. */
public enum NightlyDownloadState {
  /**
   * Every download starts with NEW and ends with exactly one of COMPLETE, CANCELLED or ERROR.
   */
  NEW("Starting"),
  CHECKING_LATEST_VERSION("Checking the latest nightly build"),
  DOWNLOADING("Downloading"),
  EXTRACTING("Extracting"),
  COMPLETE("Done"),
  CANCELLED("Cancelled"),
  ERROR("Failed");

  private final String description;

  NightlyDownloadState(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
