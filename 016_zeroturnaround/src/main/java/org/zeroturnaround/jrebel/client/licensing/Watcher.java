package org.zeroturnaround.jrebel.client.licensing;

/**
 * Keeps the last licensing status the IDE client has seen.
 */
public class Watcher {

  private static final Watcher instance = new Watcher();

  private volatile LicensingStatus lastLicensingStatus = LicensingStatus.LOADING;

  public static Watcher getInstance() {
    return instance;
  }

  public LicensingStatus getLastLicensingStatus() {
    return lastLicensingStatus;
  }

  public boolean hasValidLicense() {
    return lastLicensingStatus.isValid();
  }
}
