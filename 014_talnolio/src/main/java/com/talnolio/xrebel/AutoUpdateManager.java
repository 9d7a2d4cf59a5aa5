/*
 * Coordinates the automatic update of the agent. Each action first asks isJdkSupported, which
 * requires auto-update to be allowed in configuration and no JDK older than 8 to have been
 * recorded in the last 90 days. When that check fails, the lock, prepare, install and unlock calls
 * do nothing. At start-up, applyUpdate notes whether an auto-updated marker was left behind and
 * initializes the agent lifecycle, and it clears enabled if the lifecycle reports an
 * UpdateException. canUpdate and isUpdatePending combine these flags with the update settings.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.AgentLocker;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@Singleton
public class AutoUpdateManager implements AutoUpdate {

  private final static Logger logger = LoggerFactory.getLogger("Updater");

  private final AgentLifecycle agentLock;
  private final UpdateSettings settings;
  private final UpdateResultStore prefsStore;
  private final JdkVersionHistory jdkHistory;

  // is set to false if the auto-update logic fails
  private boolean enabled = true;

  /**
   * Set only by disableUpdates and never cleared; canUpdate returns false while it is set.
   */
  private boolean disabled = false;

  // is set to true then update is locked internally
  private volatile boolean locked = false;

  // if true check if the previous download happened correctly
  private volatile boolean prefsCheckEnabled = true;

  // is set by applyUpdate() method before return and indicates if upgrade has taken place
  private volatile boolean autoUpdated = false;

  @Inject
  public AutoUpdateManager(AgentLifecycle agentLock, UpdateSettings settings, UpdateResultStore prefsStore, JdkVersionHistory jdkHistory) {
    this.agentLock = agentLock;
    this.settings = settings;
    this.prefsStore = prefsStore;
    this.jdkHistory= jdkHistory;
    // enabled is read only by isUpdatePending; every other method rechecks the JDK rule on each
    // call.
    if (!isJdkSupported()) {
      this.enabled = false;      
    }
  }

  public synchronized void lockAgent() throws IOException, InterruptedException {
    if (isJdkSupported()) {
      agentLock.lock();
      locked = true;
    }
  }

  @Override
  public synchronized void performUpdate() throws IOException, InterruptedException {
    if (isJdkSupported()) {
      agentLock.installUpdate();
      lockAgent();
    }
  }

  public synchronized void prepareAgent() throws Exception {
    if (isJdkSupported()) {
      agentLock.prepare();
    }
  }

  public synchronized void unlockAgent() throws IOException, InterruptedException {
    if (isJdkSupported()) {
      agentLock.unlock();
      locked = false;
    }
  }

  @Override
  public boolean isUpdatePending() {    
    // recordDownloadResult(true) also stores true as the latest download result and returns the
    // previously stored one. So, with an update available, this is pending when enabled is false,
    // when the prefs check is off, or when the stored result was false. With no stored result, the
    // result counts as true, so if both flags are set the answer is false.
    return isJdkSupported() && settings.isUpdateAvailable()
        && (!enabled || !prefsCheckEnabled || !prefsStore.recordDownloadResult(true));
  }

  @Override
  public boolean isAutoUpdated() {
    return autoUpdated;
  }
  
  private synchronized boolean isUpdateDue() {
    return agentLock.isPrepared() && settings.isAutoUpdateEnabled2() && settings.isUpdateAvailable();
  }

  private boolean isJdkSupported() {
    if(settings.isConfigAutoUpdateAllowed()) {
      Date lastRecordedUsageForUnsupportedJDK = jdkHistory.getLatestUsageBefore(8);
      if(lastRecordedUsageForUnsupportedJDK == null) { //No unsupported version of JDK seen before
        return true;
      } else {
        Date currentDate = new Date();
        // Uses long arithmetic: 3 * 30 * 24 * 60 * 60 * 1000 = 7,776,000,000 ms, which is beyond
        // the int range.
        Date supportedAfter = new Date(currentDate.getTime() - 3L * 30 * 24 * 60 * 60 * 1000L); //3*30 days
        boolean isNotUsingOldJdkAnymore = lastRecordedUsageForUnsupportedJDK.before(supportedAfter);
        if(!isNotUsingOldJdkAnymore) {
          logger.warn("Auto-update disabled due to JDK version incompatibility. Current minimum supported JDK for auto-update: JDK {}, Cutoff date: {}, most recent use of obsolete JDK occurred at: {}", 8, supportedAfter, lastRecordedUsageForUnsupportedJDK);
        }
        return isNotUsingOldJdkAnymore;
      }
    }
    else { // auto-update is disabled in the configuration
      return false;
    }
  }
  
  @Override
  public void disableUpdates() {
    disabled = true;
  }

  @Override
  public boolean canUpdate() {
    // isJdkSupported is evaluated last, only after both flags and isUpdateDue pass.
    return !disabled && !locked && isUpdateDue() && isJdkSupported();
  }

  public synchronized void applyUpdate() throws IOException, InterruptedException {
    try {
      checkAutoUpdatedMarker();
      AgentLocker.unlock();
      agentLock.initialize();
    } catch (UpdateException e) {
      enabled = false;
      logger.warn("Cannot perform automatic updates, agent jar is not writable");
    }
  }

  private void checkAutoUpdatedMarker() {
    File autoUpdatedMarker = new File(settings.getTempDir(), ".auto-updated");
    // The marker is consumed: it is deleted once seen, so only the first applyUpdate after it
    // appears reports true.
    autoUpdated = autoUpdatedMarker.exists();
    if (autoUpdated) {
      if (!autoUpdatedMarker.delete()) {
        logger.warn("Failed to delete: {}", autoUpdatedMarker.getAbsolutePath());
      }
    }
  }

  @Override
  public boolean isLocked() {
    return locked;
  }

  public void setPrefsCheckEnabled(boolean prefsCheckEnabled) {
    this.prefsCheckEnabled = prefsCheckEnabled;
  }

}
