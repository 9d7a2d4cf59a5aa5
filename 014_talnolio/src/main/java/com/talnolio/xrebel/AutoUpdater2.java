/*
 * Decides at lazy initialization whether automatic updates run, and if so updates the agent JAR
 * once and then schedules two recurring tasks on the reporting executor. Three gates apply in
 * order: the configuration flag, then JDK usage tracking (done whenever updates are enabled), then
 * a check that skips snapshot builds unless snapshot updates are switched on. Any exception from
 * the update or the scheduling is logged and not rethrown, so startup goes on without auto-update.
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
public class AutoUpdater2 implements LazyInitializable {

  private final Logger logger = LoggerFactory.getLogger("Updater");

  private final XRebelExecutorService reportingExecutor;
  private final UpdateConfigContributor updateConfigContributor;
  private final UpdateStatusStore updateStatusStore;
  private final DefaultAutoUpdater defaultAutoUpdater;
  private final RebelConfiguration configuration;
  private final XRebelRuntime runtime;
  private final JdkUsageTracker jdkUsageTracker;

  @Inject
  public AutoUpdater2(@Named("reporting") XRebelExecutorService reportingExecutor,
                      UpdateConfigContributor updateConfigContributor,
                      UpdateStatusStore updateStatusStore,
                      AutoUpdater autoUpdater, RebelConfiguration configuration,
                      XRebelRuntime runtime, JdkUsageTracker jdkUsageTracker) {
    this.reportingExecutor = reportingExecutor;
    this.updateConfigContributor = updateConfigContributor;
    this.updateStatusStore = updateStatusStore;
    // The injected AutoUpdater must be a DefaultAutoUpdater; any other bound implementation makes
    // construction fail with ClassCastException.
    this.defaultAutoUpdater = (DefaultAutoUpdater) autoUpdater;
    this.configuration = configuration;
    this.runtime = runtime;
    this.jdkUsageTracker = jdkUsageTracker;
  }

  @Override
  public void lazyInitialize() {
    if (!isAutoUpdateEnabled()) {
      logger.info("Automatic updates have been disabled");
      return;
    }

    // Runs before the snapshot check, so JDK usage is tracked even for snapshot builds that return
    // just below.
    jdkUsageTracker.track();

    // A non-release build goes on only when configuration.autoUpdateSnapshots is true; a release
    // build always goes on.
    if (!runtime.isReleaseVersion() && !configuration.autoUpdateSnapshots) {
      logger.info("Currently running a snapshot version {}. Automatic updates are disabled", runtime.getVersion());
      return;
    }

    ScheduledExecutorService reportingExecutor = this.reportingExecutor.getExecutor();
    try {
      // Runs synchronously on the calling thread; if it throws, neither recurring task is
      // scheduled.
      defaultAutoUpdater.updateAgentJar();

      // Both tasks start at once, with zero initial delay. Fixed delay counts from the end of each
      // run, so the status store runs again one day after it finishes and the config contributor
      // one minute after; a slow run delays the next instead of overlapping it.
      reportingExecutor.scheduleWithFixedDelay(updateStatusStore, 0, 1, TimeUnit.DAYS);
      reportingExecutor.scheduleWithFixedDelay(updateConfigContributor, 0, 1, TimeUnit.MINUTES);
    } catch (Exception e) {
      logger.error("Could not initialize auto-update", e);
    }
  }

  private boolean isAutoUpdateEnabled() {
    return configuration.autoUpdateEnabled;
  }
}
