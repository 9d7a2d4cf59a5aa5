/*
 * Turns intercepted Couchbase bucket calls into recorded IO queries and feeds them to stats and
 * version reporting. Callers run startCall and then registerCall around each operation, and reach
 * this object through getInstance. registerCall works out the error and the query type, then
 * builds either a view query with a view definition or a general query with a fixed row count.
 * Every built query goes through handleQuery, which adds it to the IO collector, records its stats
 * and triggers the one-time version report.
 */
package com.talnolio.xrebel.couchbase.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery.CouchbaseCallInfo;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.couchbase.CouchbaseQueryTypes;
import com.talnolio.xrebel.couchbase.CouchbaseResultCounter;
import com.talnolio.xrebel.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.CountingMonitor;

@Singleton
public class CouchbaseCollector {

  private static final Logger log = LoggerFactory.getLogger("CouchbaseCollector");
  /**
   * Set by the constructor, so getInstance returns null until this class has been constructed, and
   * the latest construction wins.
   */
  private static CouchbaseCollector INSTANCE;
  private final CountingMonitor callMonitor = new CountingMonitor();
  private final IOCollector collector;
  private final CouchbaseStatsReporting statsReporting;
  private final CouchbaseVersionReporting versionReporting;
  private final CouchbaseViewDefFactory futureFactory;

  @Inject
  public CouchbaseCollector(
    IOCollector collector,
    CouchbaseViewDefFactory futureFactory,
    CouchbaseStatsReporting statsReporting,
    CouchbaseVersionReporting versionReporting
  ) {
    this.collector = collector;
    this.futureFactory = futureFactory;
    this.statsReporting = statsReporting;
    this.versionReporting = versionReporting;
    INSTANCE = this;
  }

  public static CouchbaseCollector getInstance() {
    return INSTANCE;
  }

  public void startCall() {
    callMonitor.enter();
  }

  public void registerCall(String queryName, TimeMeasurement tm, XrCouchbaseBucket bucket, Object[] arguments, Object result, Exception exception) {
    // Exits the monitor entered by startCall before checking it. If it still reports active after
    // this exit, the call is dropped and nothing is recorded.
    callMonitor.exit();
    if (callMonitor.isActive()) return;

    Exception resultException = exception;

    // Try to get errors from the result
    if (result instanceof XrCouchbaseResult) {
      try {
        // Replaces the passed exception with whatever the result reports, null included; if
        // reading the errors throws, the passed exception is kept.
        resultException = ((XrCouchbaseResult<?>) result).__xr__getErrorsAsException();
      } catch (Exception e) {
        log.error("Unable to get errors from query response: ", e);
      }
    }

    CouchbaseCallInfo queryInfo = new CouchbaseCallInfo(bucket.name(), queryName, arguments);
    CouchbaseQueryType queryType = CouchbaseQueryTypes.queryTypeOf(queryName, arguments);

    // Only map-reduce and spatial queries take the view path, which also requires the view query
    // to be the first argument.
    if (queryType == CouchbaseQueryType.mapreduce || queryType == CouchbaseQueryType.spatial) {
      addViewQuery(queryType, queryInfo, tm, bucket, arguments, result, resultException);
    } else {
      addGeneralQuery(queryType, queryInfo, tm, CouchbaseResultCounter.rowCountOf(result), resultException);
    }
  }

  public void addGeneralQuery(CouchbaseQueryType queryType, CouchbaseCallInfo queryInfo, TimeMeasurement tm, int resultCount, Exception resultException) {
    CouchbaseIOQuery query = new CouchbaseIOQuery(
            tm, queryInfo,
            collector.stackProvider().getStackTrace(),
            queryType,
            CouchbaseResultCounter.constantCallable(resultCount),
            resultException);
    handleQuery(query);
  }

  private void addViewQuery(CouchbaseQueryType queryType, CouchbaseCallInfo queryInfo, TimeMeasurement tm, XrCouchbaseBucket bucket, Object[] arguments, Object result, Exception exception) {
    // Throws ClassCastException if the first argument is not a view query. The design and view
    // become the display name and description.
    XrCouchbaseViewQuery viewQuery = (XrCouchbaseViewQuery) arguments[0];
    queryInfo.displayName = viewQuery.getDesign();
    queryInfo.description = viewQuery.getView();
    // Unlike general queries, the raw result goes to rowCountCallable instead of a row count
    // computed up front.
    CouchbaseIOQuery query = new CouchbaseIOQuery(
            tm,
            queryInfo,
            collector.stackProvider().getStackTrace(),
            queryType,
            CouchbaseResultCounter.rowCountCallable(result),
            exception,
            futureFactory.createViewDef(bucket, viewQuery));

    handleQuery(query);
  }

  private void handleQuery(CouchbaseIOQuery query) {
    collector.add(query);
    statsReporting.reportQuery(query);
    versionReporting.reportVersion();
  }
}
