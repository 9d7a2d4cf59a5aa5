package com.talnolio.xrebel;

import java.util.Collection;

/**
 * An immutable collection of time buckets
 * sent to the Bugsnag server as one batch
 *
 */
final class BucketSnapshot {

	private final Collection<TimeBucket> buckets;
	private final ReportContext           context;

	BucketSnapshot(Collection<TimeBucket> buckets, BugsnagConfig config) {
		this.buckets = buckets;
		// Each snapshot builds its own context from the config, which listeners may decorate.
		this.context = new ReportContext(config);
	}
}
