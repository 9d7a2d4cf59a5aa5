package com.talnolio.broker.protocol.model;

/**
 * What the broker says about itself when the IDE connects.
 */
public class BrokerInfo {

  private final String brokerId;
  private final boolean licensed;
  private final String licenseStatusMessage;

  /**
   * All three values are kept as given. Nothing here checks that the status message matches the
   * licensed flag.
   */
  public BrokerInfo(String brokerId, boolean licensed, String licenseStatusMessage) {
    this.brokerId = brokerId;
    this.licensed = licensed;
    this.licenseStatusMessage = licenseStatusMessage;
  }

  public String getBrokerId() {
    return brokerId;
  }

  public boolean isLicensed() {
    return licensed;
  }

  public String getLicenseStatusMessage() {
    return licenseStatusMessage;
  }
}
