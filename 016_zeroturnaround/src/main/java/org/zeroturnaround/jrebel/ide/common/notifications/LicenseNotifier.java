package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user when there is no valid licence, with a link to the activation (command
 * openLicenseActivation). While suspended (IDE startup, the activation dialog is open) the newest
 * such notification waits; resuming sends it, purging drops it.
 */
public class LicenseNotifier {

  private static final LicenseNotifier INSTANCE = new LicenseNotifier();

  /**
   * Guarded by this, as is pending.
   */
  private boolean suspended;
  private LicensingStatus pending;

  public static LicenseNotifier getInstance() {
    return INSTANCE;
  }

  /** Starts listening to the licensing status. */
  public static void init() {
    Watcher.getInstance().listenForRealLicenseStatus(INSTANCE::statusChanged);
  }

  public synchronized void suspendNewNotifications() {
    suspended = true;
  }

  /**
   * show runs outside the lock, so the renderer is never called while this monitor is held.
   */
  public void resumeNewNotifications() {
    LicensingStatus toShow;
    synchronized (this) {
      suspended = false;
      toShow = pending;
      pending = null;
    }
    if (toShow != null) {
      show(toShow);
    }
  }

  public synchronized void purgeSuspendedNotification() {
    pending = null;
  }

  void statusChanged(LicensingStatus status) {
    if (status.isValid()) {
      // A valid status drops any waiting warning, so resuming after activation shows nothing
      // stale.
      synchronized (this) {
        pending = null;
      }
      return;
    }
    synchronized (this) {
      if (suspended) {
        // Only the newest invalid status is kept; earlier ones are overwritten.
        pending = status;
        return;
      }
    }
    show(status);
  }

  private static void show(LicensingStatus status) {
    // The failure text comes first and ends in a line break; without a failure the message starts
    // with the generic sentence.
    String reason = status.getFailure() != null ? status.getFailure().getErrorText() + "<br>" : "";
    UserNotifications.getInstance()
        .startNotification(Repeat.RECURRING, Area.JREBEL, Level.WARNING)
        .setMessage(new HtmlMessageProducer("The agent is not activated",
            reason + "The agent needs a valid license to start applications. " + HtmlUtils.link("openLicenseActivation", "Activate JRebel")))
        .send();
  }
}
