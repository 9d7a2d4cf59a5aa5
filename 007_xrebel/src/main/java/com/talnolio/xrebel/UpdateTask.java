/*
 * Runs one update cycle: point the ConfigSource at the current backend URL, check for an update,
 * and install it only when the user setting allows.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.settings.UserSettings;

/**
 * {@link Runnable} to invoke update process from {@link ConfigSource}.
 * <p>
 * Handles exceptions and logs them appropriately.
 * This ensures that scheduled task isn't cancelled due to exception.
 */
@Singleton
public class UpdateTask implements Runnable {

	private final Logger log = LoggerFactory.getLogger("Updater");

	private final ConfigSource updater;

	private final UserSettings settings;

	private final BackendUrlProvider licenseManager;

	@Inject
	public UpdateTask(
		ConfigSource updater,
		UserSettings settings,
		BackendUrlProvider licenseManager
	) {
		this.updater = updater;
		this.settings = settings;
		this.licenseManager = licenseManager;
	}

	@Override
	public void run() {
		try {
			// The backend URL is fetched again on every run, so a change is picked up by the next
			// scheduled cycle.
			updater.setBackendUrl(this.licenseManager.getBackendUrl());
			updater.checkForUpdate();
			if (settings.isAutoUpdateEnabled()) {
				updater.installUpdate();
			}
		} catch (IllegalStateException e) {
			log.debug("Can not update: " + e.getMessage());
		} catch (UpdateException e) {
			log.trace("No update available: " + e.getMessage());
		} catch (Exception e) {
			log.error("Unknown exception", e);
		}
	}
}
