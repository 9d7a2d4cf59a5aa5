/*
 * Sends the connected Couchbase server's version to the reporting queue as a Mixpanel event keyed
 * couchbase-server-version, at most once per instance. The lookup and the enqueue run on the
 * shared executor, so the caller does not wait for getServerInfo.
 */
package com.talnolio.xrebel.io.couchbase.stats;

import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.couchbase.ServerSettings;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class CouchbaseVersionReporting {

	private static final Logger log = LoggerFactory.getLogger("Couchbase");

	private final AtomicBoolean reported = new AtomicBoolean(false);

	private final Reporting reporting;
	private final XRebelExecutorService executor;
	private final ServerSettings serverSettings;

	@Inject
	CouchbaseVersionReporting(Reporting reporting, XRebelExecutorService executor, ServerSettings serverSettings) {
		this.reporting = reporting;
		this.executor = executor;
		this.serverSettings = serverSettings;
	}

	public void reportServerVersion() {
		// compareAndSet lets exactly one caller win the switch from false to true, even when calls
		// are concurrent. Every later call returns at once without submitting anything.
		if (reported.compareAndSet(false, true)) {
			executor.getExecutor().submit(new Runnable() {
				@Override
				public void run() {
					// Any exception from reading the server info or from enqueuing is caught here
					// and logged at debug level, so it does not leave run.
					try {
						String serverVersion = serverSettings.getServerInfo().serverVersion;
						reporting.enqueue(new MixpanelEvent("Couchbase server version", MapFactory.of("couchbase-server-version", serverVersion)));
					} catch (Exception e) {
						// the flag stays set, so a failed report is not retried
						log.debug("Unable to report Couchbase server version to Mixpanel", e);
					}
				}
			});
		}
	}
}
