package org.zeroturnaround.jrebel.client.licensing;

import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;

/**
 * Keeps the last licensing status the IDE client has seen.
 */
public class Watcher {

  /**
   * The one instance that the whole plug-in shares.
   */
  private static final Watcher instance = new Watcher();

  /**
   * Starts as LOADING, so no listener hears anything until a real status is set.
   */
  private volatile LicensingStatus lastLicensingStatus = LicensingStatus.LOADING;
  /** The licensing of the agent the IDE runs; null while no agent licensing is loaded. */
  private volatile Licensing licensing;
  /**
   * Listeners may register while a status is being delivered; each delivery loop walks a snapshot
   * of the list.
   */
  private final List<Listener> realStatusListeners = new CopyOnWriteArrayList<>();

  public static Watcher getInstance() {
    return instance;
  }

  public LicensingStatus getLastLicensingStatus() {
    return lastLicensingStatus;
  }

  public Licensing getLicensing() {
    // Only the first service found is kept. When none is found the field stays null, and the
    // lookup runs again on the next call.
    if (licensing == null) {
      // The agent loaded with the IDE offers its licensing as a service.
      for (Licensing found : ServiceLoader.load(Licensing.class, Licensing.class.getClassLoader())) {
        licensing = found;
        break;
      }
    }
    return licensing;
  }

  /**
   * Loads the status at the IDE plug-in's start: the licence in force in the agent's licensing, or
   * none (also when no licensing is available).
   */
  public void loadLicensingStatus() {
    Licensing found = getLicensing();
    Licensing.SDKLicenseInfo info = found != null ? found.getLicenseInfo() : null;
    setLastLicensingStatus(info != null ? LicensingStatus.of(info) : LicensingStatus.NOT_ACTIVATED);
  }

  /** The licence of the last status; null unless an activation gave one. */
  public Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return lastLicensingStatus.license;
  }

  public boolean hasValidLicense() {
    return lastLicensingStatus.isValid();
  }

  /**
   * The status of a licensing action becomes the one in force (a failed action does not replace a
   * valid licence); the listeners hear it.
   */
  public void setLastLicensingStatus(LicensingStatus status) {
    // A status that is not valid never replaces a valid one, and listeners are not told about it.
    if (!status.isValid() && lastLicensingStatus.isValid()) {
      return;
    }
    lastLicensingStatus = status;
    // LOADING is stored but never announced.
    if (!status.isLoading()) {
      for (Listener listener : realStatusListeners) {
        listener.licenseStatusChanged(status);
      }
    }
  }

  /**
   * Hears every licensing status that is not "loading"; a status known already is told at once.
   */
  public void listenForRealLicenseStatus(Listener listener) {
    // Adding before reading means no status set in between is missed. A listener may then hear the
    // same status twice.
    realStatusListeners.add(listener);
    LicensingStatus status = lastLicensingStatus;
    if (!status.isLoading()) {
      listener.licenseStatusChanged(status);
    }
  }

  /** Hears licensing status changes. */
  public interface Listener {
    void licenseStatusChanged(LicensingStatus status);
  }
}
