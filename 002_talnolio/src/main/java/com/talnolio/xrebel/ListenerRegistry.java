/*
 * Guards each agent action behind the configuration's autoUpdate flag: downloadUpdate,
 * prepareUpdate and applyUpdate do nothing while it is off. Three flags hold state: enabled,
 * cleared when the flag is off at construction or the agent jar is not writable; suspended, set by
 * suspendUpdates and never cleared here; and pendingRestart, set after a download and cleared
 * after an apply. shouldUpdate is true only when not suspended, no download awaits apply, the
 * agent has a pending update, the user setting is on, an update is available and the flag is on.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.IOException;

/**
 * Responsible for downloading and applying available updates.
 */
@Singleton
public class ListenerRegistry {
  private final Logger log = LoggerFactory.getLogger("Updater");

  private final AgentUpdater agent;
  private final UpdateChecker state;
  private final UserSettingsStore settings;
  private final RebelConfiguration config;
  private final AgentLocker installer;
  private boolean enabled = true;
  private boolean suspended = false;
  private boolean pendingRestart = false;

  @Inject
  public ListenerRegistry(
      ModuleRegistry moduleRegistry,
      RebelConfiguration config,
      UserSettingsStore settings,
      UpdateChecker state,
      AgentLocker installer) {
    this.settings = settings;
    this.state = state;
    this.agent = moduleRegistry.getAgent();
    this.config = config;
    this.installer = installer;

    if (!isAutoUpdateEnabled()) {
      log.info("Automatic updates have been disabled");
      enabled = false;
    }
  }

  public void downloadUpdate() throws IOException, InterruptedException {
    if (isAutoUpdateEnabled()) {
      agent.download();
      pendingRestart = true;
    }
  }

  public void prepareUpdate() throws Exception {
    if (isAutoUpdateEnabled()) {
      agent.prepare();
    }
  }

  public void applyUpdate() throws IOException, InterruptedException {
    if (isAutoUpdateEnabled()) {
      agent.apply();
      pendingRestart = false;
    }
  }

  public boolean isUpdateBlocked() {
    // For example, with the flag on and initializeAgent having hit a not-writable jar, this is
    // true && !false, so true; with the flag off it is always false.
    return isAutoUpdateEnabled() && !enabled;
  }

  /** @return <code>true</code> if the agent has a pending update, automatic updates are on in the user settings and an update is available */
  public boolean canAutoUpdate() {
    return agent.hasPendingUpdate() && (settings.getSettings().isAutoUpdateEnabled() && state.isUpdateAvailable());
  }

  public boolean isAutoUpdateEnabled() {
    return config.autoUpdate;
  }

  public void suspendUpdates() {
    this.suspended = true;
  }

  public boolean shouldUpdate() {
    return !suspended && !pendingRestart && canAutoUpdate() && isAutoUpdateEnabled();
  }

  public void initializeAgent() throws Exception {
    try {
      // The installer lock is taken before the agent initializes; a NotWritableException from
      // either call disables updates instead of propagating, while any other exception reaches the
      // caller.
      installer.lock();
      agent.initialize();
    } catch (AgentJar.NotWritableException ignored) {
      enabled = false;
      log.warn("Cannot perform automatic updates, agent jar is not writable");
    }
  }
}
