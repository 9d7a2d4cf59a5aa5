/*
 * Starts background update checking on lazy initialization, provided the configuration enables
 * auto updates and the runtime is a release or snapshot updates are allowed. It first initializes
 * the ConfigSource, then schedules the update task daily and the poll task every minute on the
 * shared executor, both starting at once. Otherwise it only logs why updates stay off.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.modules.LazyInitializable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class UpdateInitializer implements LazyInitializable {

	private final Logger log = LoggerFactory.getLogger("Updater");

	private final XRebelExecutorService executorService;

	private final UpdatePollTask pollTask;

	private final UpdateTask updateTask;

	private final ConfigSource updater;

	private final RebelConfiguration configuration;

	private final XRebelRuntime runtime;

	@Inject
	public UpdateInitializer(
		XRebelExecutorService executorService,
		UpdatePollTask pollTask,
		UpdateTask updateTask,
		ConfigSource updater,
		RebelConfiguration configuration,
		XRebelRuntime runtime
	) {
		this.executorService = executorService;
		this.pollTask = pollTask;
		this.updateTask = updateTask;
		this.updater = updater;
		this.configuration = configuration;
		this.runtime = runtime;
	}

	@Override
	public void lazyInitialize() {
		if (!isAutoUpdateEnabled()) {
			log.info("Automatic updates have been disabled");
			return;
		}

		boolean isRelease = runtime.isRelease();
		if (isRelease || configuration.allowSnapshotUpdates) {
			log.info("Starting update checker");
			ScheduledExecutorService scheduledExecutorService = executorService.getExecutor();

			try {
				// Initialization runs before scheduling so the immediate first runs see a prepared
				// updater; if it or a schedule call throws, the remaining tasks are not scheduled
				// and the error is only logged.
				updater.initialize();
				/* Run daily */
				scheduledExecutorService.scheduleWithFixedDelay(this.updateTask, 0, 1, TimeUnit.DAYS);
				/* Run every minute */
				scheduledExecutorService.scheduleWithFixedDelay(this.pollTask, 0, 1, TimeUnit.MINUTES);
			} catch (Exception e) {
				log.error("Could not initialize auto-update", e);
			}
		} else {
			log.info("Currently running a snapshot version {}. Automatic updates are disabled", runtime.getSpecificationVersion());
		}
	}

	/**
	 * Reads the configuration flag, which gates scheduling; UpdateTask separately checks the user
	 * setting before installing.
	 */
	public boolean isAutoUpdateEnabled() {
		return configuration.autoUpdateEnabled;
	}

}
