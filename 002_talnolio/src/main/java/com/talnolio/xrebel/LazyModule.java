/*
 * Starts the background update machinery once, when lazy initialization runs, if the configuration
 * allows it. It stops with an info log when the autoUpdate flag is off, or when the runtime is not
 * a release build and snapshot updates are not enabled. Otherwise it initializes the agent through
 * ListenerRegistry and schedules two tasks on the shared scheduled executor: TraceCollector2,
 * which prepares and downloads updates, daily, and ConfigModule, which reacts to changes of the
 * user setting, every minute.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.modules.LazyInitializable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class LazyModule implements LazyInitializable {
  private final Logger log = LoggerFactory.getLogger("Updater");

  private final XRebelExecutorService executorService;
  private final ConfigModule updateCheckTask;
  private final TraceCollector2 updateTask;
  private final ListenerRegistry autoUpdater;
  private final RebelConfiguration config;
  private final XRebelRuntime runtime;

  @Inject
  public LazyModule(
      XRebelExecutorService executorService,
      ConfigModule updateCheckTask,
      TraceCollector2 updateTask,
      ListenerRegistry autoUpdater,
      RebelConfiguration config,
      XRebelRuntime runtime
      ) {
    this.executorService = executorService;
    this.updateCheckTask = updateCheckTask;
    this.updateTask = updateTask;
    this.autoUpdater = autoUpdater;
    this.config = config;
    this.runtime = runtime;
  }

  @Override
  public void lazyInitialize() {
    if (!isAutoUpdateEnabled()) {
      log.info("Automatic updates have been disabled");
      return;
    }

    if (!runtime.isRelease() && !config.devEnableSnapshotUpdates) {
      log.info("Currently running a snapshot version {}. Automatic updates are disabled", runtime.getSpecificationVersion());
      return;
    }

    log.info("Starting update checker");
    ScheduledExecutorService service = executorService.getScheduledExecutorService();
    // Both schedules have zero initial delay, so each task first runs at once. If initializeAgent
    // throws, neither task is scheduled and the error is only logged; a not-writable agent jar is
    // handled inside initializeAgent, so scheduling still goes ahead in that case.
    try {
      // automatic downloading
      autoUpdater.initializeAgent();
      service.scheduleWithFixedDelay(updateTask, 0, 1, TimeUnit.DAYS);

      // react to changes of the auto-update setting
      service.scheduleWithFixedDelay(updateCheckTask, 0, 1, TimeUnit.MINUTES);
    } catch (Exception e) {
      log.error("Could not initialize auto-update", e);
    }
  }

  public boolean isAutoUpdateEnabled() {
    return config.autoUpdate;
  }
}
