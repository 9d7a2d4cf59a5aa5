/*
 * Collects framework symbols seen during class loading and periodically merges them into the
 * persisted list. recordFramework only adds to a pending set. scheduleDetection must be called to
 * start reporting; it runs detectAndReport on the reporting executor at the configured initial
 * delay and interval, in seconds. Each run copies the stored list into a new set and drains
 * pending symbols into it. Only when drainTo returns true does the run save that set and enqueue
 * it under detected-frameworks.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class FrameworkDetectionService {

	private static final Logger log = LoggerFactory.getLogger("DetectFramework");

	private final XRebelExecutorService executor;
	private final ReportedFrameworksStore store;
	private final RebelConfiguration configuration;
	private final PendingStringSet frameworkTracker = new PendingStringSet();
	private final EventSink reporter;

	@Inject
	FrameworkDetectionService(@Named("reporting") XRebelExecutorService executor, ReportedFrameworksStore store,
			RebelConfiguration configuration, EventSink reporter) {
		this.store = store;
		this.executor = executor;
		this.configuration = configuration;
		this.reporter = reporter;
	}

	void scheduleDetection() {
		// detect and report periodically on the reporting executor
		Runnable detectFrameworks = new Runnable() {
			@Override
			public void run() {
				detectAndReport();
			}
		};
		ScheduledExecutorService es = executor.getExecutor();
		es.scheduleAtFixedRate(detectFrameworks, configuration.scanInitialDelaySeconds, configuration.scanIntervalSeconds, TimeUnit.SECONDS);
	}

	public void recordFramework(String symbol) {
		frameworkTracker.add(symbol);
	}

	private void detectAndReport() {
		// Starting from the stored list keeps symbols from earlier runs, so each save and report
		// carries the whole accumulated set, not just new finds.
		Set<String> frameworks = SetFactory.newSet(store.getReportedFrameworks());
		if (frameworkTracker.drainTo(frameworks)) {
			store.setReportedFrameworks(frameworks);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("detected-frameworks", frameworks);
			reporter.enqueueSet(data, true);

			log.debug("Total frameworks detected: {}", frameworks.size());
		}
	}

}
