/*
 * Watches the user's auto-update setting and turns each change into one update action on the
 * shared ListenerRegistry. The constructor records the current value; each run, whether scheduled
 * or fired by a configuration-change callback, compares that record with the live setting. A
 * switch to on calls downloadUpdate, a switch to off calls applyUpdate, and any exception is only
 * logged at trace level.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.ConfigurationListener;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

/**
 * Watches the auto-update setting and, when it changes, downloads or applies
 * the update through {@link ListenerRegistry}.
 */
@Singleton
public class ConfigModule implements ConfigurationListener, Runnable {

  private final Logger log = LoggerFactory.getLogger("Updates");

  private final ListenerRegistry autoUpdater;
  private final UserSettingsStore settingsProvider;

  private boolean autoUpdateEnabled = false;

  @Inject
  public ConfigModule(
      ListenerRegistry autoUpdater,
      UserSettingsStore settingsProvider
      ) {
    this.autoUpdater = autoUpdater;
    this.settingsProvider = settingsProvider;

    autoUpdateEnabled = settingsProvider.getSettings().isAutoUpdateEnabled();
  }

  @Override
  public void run() {
    try {
      if (autoUpdateChanged()) {
        if (autoUpdateEnabled) {
          autoUpdater.downloadUpdate();
        } else {
          autoUpdater.applyUpdate();
        }
      }
    } catch (Exception e) {
      log.trace("Could not update: " + e.getMessage());
    }
  }

  /** @return <code>true</code> if auto-update setting has been changed */
  private boolean autoUpdateChanged() {
    boolean changed = autoUpdateEnabled != settingsProvider.getSettings().isAutoUpdateEnabled();
    // The stored value is refreshed even when nothing changed, so each toggle is handled once:
    // with false stored and true live, the first run reports a change and downloads, and the next
    // run reports none and does nothing.
    autoUpdateEnabled = settingsProvider.getSettings().isAutoUpdateEnabled();
    return changed;
  }

  @Override
  public void onConfigurationChanged() {
    this.run();
  }
}
