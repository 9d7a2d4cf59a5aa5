/*
 * Watches the user's auto-update setting and, when a run or reload finds it changed, locks the
 * agent if it is now on or unlocks it if it is now off. The last seen value lives in an
 * AtomicBoolean seeded in the constructor, so a run acts only on a change since the previous
 * check.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.Reloadable;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class AutoUpdateSettingWatcher implements Reloadable, Runnable {

  private final Logger log = LoggerFactory.getLogger("Updates");
  private final AutoUpdateManager updater;
  private final SettingsManager settingsProvider;
  private AtomicBoolean autoUpdateEnabled = new AtomicBoolean();

  @Inject
  public AutoUpdateSettingWatcher(AutoUpdate updater, SettingsManager settingsProvider) {
    // The cast requires the injected AutoUpdate to be an AutoUpdateManager; any other
    // implementation throws ClassCastException here.
    this.updater = (AutoUpdateManager)updater;
    this.settingsProvider = settingsProvider;
    autoUpdateEnabled.set(settingsProvider.loadSettings().isAutoUpdateEnabled());
  }

  /**
   * Locks or unlocks the agent when the auto-update setting has changed.
   */
  @Override
  public void run() {
    try {
      if (autoUpdateChanged()) {
        if (autoUpdateEnabled.get()) {
          updater.lockAgent();
        } else {
          updater.unlockAgent();
        }
      }
    } catch (Exception e) {
      // If locking or unlocking fails, the new value is already stored, so that change is not
      // acted on again.
      log.trace("Could not update: " + e.getMessage());
    }
  }

  private boolean autoUpdateChanged() {
    boolean val = settingsProvider.loadSettings().isAutoUpdateEnabled();
    // getAndSet stores the new value and returns the old one in one step: old false, new true
    // returns true and leaves true stored.
    return autoUpdateEnabled.getAndSet(val) != val;
  }

  @Override
  public void refresh() {
    run();
  }
}
