/*
 * Records HBase operations as SQL-style IO queries on the IO collector. The constructor publishes
 * the instance statically, so getInstance returns null until injection creates it. Both addQuery
 * forms record nothing while QueryCollectionMonitor is active or the collector is inactive.
 * Otherwise they capture the current stack trace and build the query.
 */
package com.talnolio.xrebel.sdk.io.hbase;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.SqlParserFacade;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

@Singleton
public final class HBaseCollector {

	private static final Logger log = LoggerFactory.getLogger("HBase");

	private final IOCollector underlying;

	private static HBaseCollector INSTANCE;

	public static HBaseCollector getInstance() {
		return INSTANCE;
	}

	@Inject
	public HBaseCollector(IOCollector underlying) {
		this.underlying = underlying;
		INSTANCE = this;
	}

	public void addQuery(TimeMeasurement tm, HBaseOpCode opCode, String tableName) {
		// The query text is rendered from the op code and table name; the other overload takes the
		// text as given.
		if (!QueryCollectionMonitor.isActive() && underlying.isActive())
			underlying.add(createQuery(tm, opCode.toQueryString(tableName), underlying.stackProvider().getStackTrace()));
	}

	public  void addQuery(TimeMeasurement tm, String query) {
		if (!QueryCollectionMonitor.isActive() && underlying.isActive())
			underlying.add(createQuery(tm, query, underlying.stackProvider().getStackTrace()));
	}
	
	/**
	 * Row count is 0, the source label is "org.apache.hadoop.hbase", and the text is run through
	 * the SQL parser facade.
	 */
	private DBIOQuery createQuery(TimeMeasurement tm, String queryString, StackTraceBuilder stb) {
		return new SqlDBIOQuery(IOQueryData.QueryType.hbase, tm.startTimeInMillis, tm.durationInNanos,
				queryString, stb, "org.apache.hadoop.hbase", 0, SqlParserFacade.parse(new SqlParsingResult(queryString, null)));
	}
}
