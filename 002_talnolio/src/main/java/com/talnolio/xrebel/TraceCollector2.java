/*
 * Task, scheduled daily by LazyModule, that asks ListenerRegistry to prepare an update and, when
 * the injected user settings have auto-update on, to download it. No exception leaves run:
 * IllegalStateException is logged at debug, NoUpdateAvailableException at trace and anything else
 * at error, so a failing run does not stop its fixed-delay schedule.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.settings.UserSettings;

/**
 * Prepares an update and downloads it when automatic updates are enabled
 * in the user settings.
 */
@Singleton
public class TraceCollector2 implements Runnable {

  private final Logger log = LoggerFactory.getLogger("Updater");
  private final ListenerRegistry updater;
  private final UserSettings userSettings;

  
  @Inject
  public TraceCollector2(
      ListenerRegistry updater,
      UserSettings userSettings
      ) {
    this.updater = updater;
    this.userSettings = userSettings;
  }

  @Override
  public void run() {
    try {
      updater.prepareUpdate();
      if (userSettings.isAutoUpdateEnabled()) {
        updater.downloadUpdate();
      }
    } catch (IllegalStateException e) {
      log.debug("Can not update: " + e.getMessage());
    } catch (NoUpdateAvailableException e) {
      log.trace("No update available: " + e.getMessage());
    } catch (Exception e) {
      log.error("Unknown exception", e);
    }
  }
}
