/*
 * Turns each finished Couchbase operation into IO statistics. reportQuery picks a stat name from
 * the operation's query type, and recordStat sends the shared StatsManager a one-element batch
 * with count 1 and the operation's duration. N1QL operations are the only ones that also add to an
 * error counter, and only when an exception was recorded.
 */
package com.talnolio.xrebel.io.couchbase.stats;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.io.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.stats.IOStatsBuilder;
import com.talnolio.xrebel.stats.StatsManager;

import java.util.Collections;

@Singleton
public class CouchbaseStatsReporting {

	private final StatsManager statsManager;

	@Inject
	CouchbaseStatsReporting(StatsManager statsManager) {
		this.statsManager = statsManager;
	}

	/**
	 * Each listed type maps to its own stat name, and any type not tested here is counted under
	 * the generic couchbase-keyvalue name. A failed N1QL query still records its duration first,
	 * then adds 1 to the error metric.
	 */
	public void reportQuery(CouchbaseIOQuery thisptr) {
		if (thisptr.queryType == CouchbaseQueryType.n1ql) {
			recordStat("couchbase-n1ql", thisptr.duration);
			if (thisptr.exception != null) {
				statsManager.recordMetric("couchbase-n1ql-error-count", 1L);
			}
		} else if (thisptr.queryType == CouchbaseQueryType.mapreduce) {
			recordStat("couchbase-mapreduce", thisptr.duration);
		} else if (thisptr.queryType == CouchbaseQueryType.spatial) {
			recordStat("couchbase-spatial", thisptr.duration);
		} else if (thisptr.queryType == CouchbaseQueryType.get) {
			recordStat("couchbase-keyvalue-get", thisptr.duration);
		} else if (thisptr.queryType == CouchbaseQueryType.remove) {
			recordStat("couchbase-keyvalue-remove", thisptr.duration);
		} else if (thisptr.queryType == CouchbaseQueryType.fullTextSearch) {
			recordStat("couchbase-fulltextsearch", thisptr.duration);
		} else {
			recordStat("couchbase-keyvalue", thisptr.duration);
		}
	}

	private void recordStat(String method, Long duration) {
		IOStatsBuilder ioStats = new IOStatsBuilder(method);
		ioStats.count = 1;
		ioStats.duration = duration;
		statsManager.flushStats(Collections.singletonList(ioStats));
	}
}
