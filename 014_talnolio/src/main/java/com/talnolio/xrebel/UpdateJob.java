/*
 * Runs one update check. It passes the checker's preference-check flag to the update manager and
 * asks the manager to prepare the agent. It records whether that step threw an IOException, and
 * locks the agent when the user has auto-update on. run turns each expected failure into a log
 * line at a level matching its kind, so no Exception leaves run.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.sdk.util.Rethrower;

import java.io.IOException;

/**
 * Checks the update site for updates.
 *
 */
@Singleton
public class UpdateJob implements Runnable {

  private final Logger log = LoggerFactory.getLogger("Updater");

  private final AutoUpdateManager updater;
  private final UserSettings settings;
  private final UpdateChecker source;
  private final UpdateResultStore updateState;

  @Inject
  public UpdateJob(AutoUpdate updater, UserSettings settings, UpdateChecker source, UpdateResultStore updateState) {
    this.updater = (AutoUpdateManager)updater;
    this.settings = settings;
    this.source = source;
    this.updateState = updateState;
  }

  @Override
  public void run() {
    try {
      performUpdate();
    } catch (IllegalStateException e) {
      log.debug("Can not update: " + e.getMessage());
    } catch (NoUpdateAvailableException noUpdate) {
      // nothing to do really
      log.trace("No update available: " + noUpdate.getMessage());
    } catch (IOException e) {
      log.warn("Connection error to the update site.", e);
    } catch (Exception e) {
      log.error("Unknown exception", e);
    }
  }

  private void performUpdate() throws Exception {
    updater.setPrefsCheckEnabled(source.isPrefsCheckEnabled());
    fetchUpdate();
    // Reached only when fetchUpdate did not throw.
    if (settings.isAutoUpdateEnabled()) {
      updater.lockAgent();
    }
  }

  private void fetchUpdate() throws Exception {
    try {
      // Success is recorded before the attempt and overwritten with false only on IOException,
      // which is rethrown so run logs it as a connection error; other exceptions leave true
      // recorded.
      updateState.recordDownloadResult(true);
      updater.prepareAgent();
    } catch (IOException e) {
      updateState.recordDownloadResult(false);
      Rethrower.rethrow(e);
    }
  }
}
