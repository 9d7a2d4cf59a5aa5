/*
 * Starts the auto-update machinery once, lazily, and only when configuration enables it. Before
 * anything else it touches the JDK usage history. Snapshot builds stop there unless snapshot
 * updates are configured. Otherwise the manager applies any pending update state, and then the
 * daily update job and the per-minute settings watcher are scheduled on the shared reporting
 * executor. An exception in that last step is logged, not rethrown.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.LazyInitializable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class AutoUpdateInitializer implements LazyInitializable {

  private final Logger logger = LoggerFactory.getLogger("Updater");

  private final XRebelExecutorService executor;
  private final AutoUpdateSettingWatcher checker;
  private final UpdateJob updater;
  private final AutoUpdateManager manager;
  private final RebelConfiguration config;
  private final XRebelRuntime runtime;
  private final JdkVersionHistory jdkHistory;

  @Inject
  public AutoUpdateInitializer(@Named("reporting") XRebelExecutorService executor, AutoUpdateSettingWatcher checker, UpdateJob updater,
      AutoUpdate autoUpdate, RebelConfiguration config, XRebelRuntime runtime, JdkVersionHistory jdkHistory) {
    this.executor = executor;
    this.checker = checker;
    this.updater = updater;
    // The cast holds because the module binds AutoUpdate to AutoUpdateManager; binding another
    // implementation would make construction fail with ClassCastException.
    manager = (AutoUpdateManager)autoUpdate;
    this.config = config;
    this.runtime = runtime;
    this.jdkHistory = jdkHistory;
  }

  @Override
  public void lazyInitialize() {
    if (!isEnabled()) {
      logger.info("Automatic updates have been disabled");
      return;
    } else {
      jdkHistory.getJdkHistory(); // result not used; records the current JDK in the usage history
    }
    // Runs after the history call, so snapshot builds still record their JDK even though they
    // schedule nothing.
    if (!runtime.isReleaseVersion() && !config.autoUpdateSnapshots) {
      logger.info("Currently running a snapshot version {}. Automatic updates are disabled", runtime.getVersion());
      return;
    }

    ScheduledExecutorService scheduledExecutor = executor.getExecutor();
    try {
      // Runs before scheduling, so if it throws, neither task is scheduled.
      manager.applyUpdate();
      // With zero initial delay, both tasks run right away; each next run starts a fixed delay
      // after the previous one finishes.
      scheduledExecutor.scheduleWithFixedDelay(updater, 0, 1, TimeUnit.DAYS);
      scheduledExecutor.scheduleWithFixedDelay(checker, 0, 1, TimeUnit.MINUTES);
    } catch (Exception e) {
      logger.error("Could not initialize auto-update", e);
    }
  }

  private boolean isEnabled() {
    return config.autoUpdateEnabled;
  }

}
