/*
 * Records HBase operations as SQL-style IO queries in the shared IOCollector. Both addQuery
 * overloads do nothing while QueryCollectionMonitor is active or the collector is inactive.
 * Otherwise they take a stack snapshot at the call site and build the query through createQuery.
 */
package com.talnolio.xrebel.sdk.io.hbase;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

@Singleton
public final class HBaseCollector {
	private static final Logger log = LoggerFactory.getLogger("HBase");

	private final IOCollector underlying;

	@Inject
	public HBaseCollector(IOCollector httpCollector) {
		this.underlying = httpCollector;
	}

	/**
	 * Builds the query text from the op code, for example PUT with row key "r1" gives "put r1".
	 */
	public void addQuery(TimeMeasurement timeMeasurement, HBaseOpCode opCode, String rowKey) {
		if (!QueryCollectionMonitor.isActive() && underlying.isActive()) {
			SqlDBIOQuery query = createQuery(timeMeasurement, opCode.toQueryString(rowKey), underlying.stackProvider().getStackSnapshot());

			underlying.add(query);
		}
	}

	/**
	 * Uses the given string as the query text as it is, without formatting it through HBaseOpCode.
	 */
	public void addQuery(TimeMeasurement timeMeasurement, String opCode) {
		if (!QueryCollectionMonitor.isActive() && underlying.isActive()) {
			SqlDBIOQuery query = createQuery(timeMeasurement, opCode, underlying.stackProvider().getStackSnapshot());

			underlying.add(query);
		}
	}

	private SqlDBIOQuery createQuery(TimeMeasurement timeMeasurement, String query, StackSnapshot stack) {
		// Every HBase query goes through SqlDBIOQuery.hbase with the fixed source label
		// "org.apache.hadoop.hbase".
		return SqlDBIOQuery.hbase(timeMeasurement, query, stack, "org.apache.hadoop.hbase");
	}
}
