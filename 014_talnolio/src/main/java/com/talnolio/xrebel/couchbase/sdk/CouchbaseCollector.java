/*
 * Records Couchbase SDK calls as IO queries. startCall and registerCall are used as a pair around
 * each SDK call. Only the outermost of nested calls is recorded. registerCall picks the error to
 * report and resolves the query type. Spatial and mapreduce calls go to addViewQuery, which
 * attaches a view definition; every other type goes to addGeneralQuery with a row count. Both
 * paths end in handleQuery, which passes the query to the IO collector, the stats reporting and
 * the version reporting.
 */
package com.talnolio.xrebel.couchbase.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.couchbase.CouchbaseQueryTypes;
import com.talnolio.xrebel.couchbase.CouchbaseResultCounter;
import com.talnolio.xrebel.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.util.CountingMonitor;

@Singleton
public class CouchbaseCollector {

  private static final Logger log = LoggerFactory.getLogger("CouchbaseCollector");

  /**
   * Tracks how deep the current thread of calls is nested, so inner SDK calls made while an outer
   * one is running are not recorded a second time.
   */
  private final CountingMonitor callMonitor = new CountingMonitor();

  private final IOCollector collector;
  private final CouchbaseViewDefFactory futureFactory;
  private final CouchbaseStatsReporting statsReporting;
  private final CouchbaseVersionReporting versionReporting;

  @Inject
  public CouchbaseCollector(IOCollector collector, CouchbaseViewDefFactory futureFactory, CouchbaseStatsReporting statsReporting,
      CouchbaseVersionReporting versionReporting) {
    this.collector = collector;
    this.futureFactory = futureFactory;
    this.statsReporting = statsReporting;
    this.versionReporting = versionReporting;
  }

  /**
   * Must be matched by one registerCall per call, or the monitor never returns to inactive and
   * every later call is skipped.
   */
  public void startCall() {
    this.callMonitor.enter();
  }

  public void registerCall(String methodName, TimeMeasurement timeMeasurement, XrCouchbaseBucket bucket, Object[] args, Object result,
      Exception resultExceptionl) {
    callMonitor.exit();
    // After exit the monitor is still active when an enclosing call has not yet registered, so
    // only the outermost call produces a query.
    if (callMonitor.isActive())
      return;

    Exception ex = resultExceptionl;
    // For an XrCouchbaseResult, the result's own errors replace the exception that was passed in,
    // even when that lookup yields null. If the lookup throws, the passed exception is kept and
    // the failure is logged.
    if (result instanceof XrCouchbaseResult) {
      try {
        ex = ((XrCouchbaseResult) result).__xr__getErrorsAsException();
      } catch (Exception e) {
        log.error("Unable to get errors from query response: ", e);
      }
    }

    CouchbaseIOQuery.CouchbaseCallInfo callInfo = new CouchbaseIOQuery.CouchbaseCallInfo(bucket.name(), methodName, args);
    CouchbaseQueryType type = CouchbaseQueryTypes.resolveType(methodName, args);
    // Spatial and mapreduce are the view-based types; they take the view path with a lazily sized
    // result, while all other types get their row count taken right away.
    if (type != CouchbaseQueryType.spatial && type != CouchbaseQueryType.mapreduce) {
      this.addGeneralQuery(type, callInfo, timeMeasurement, CouchbaseResultCounter.countRows(result), ex);
    } else {
      this.addViewQuery(type, callInfo, timeMeasurement, bucket, args, result, ex);
    }
  }

  /**
   * Public so callers outside registerCall can record a query with an already known result size;
   * the size is fixed in a constant callable.
   */
  public void addGeneralQuery(CouchbaseQueryType type, CouchbaseIOQuery.CouchbaseCallInfo callInfo, TimeMeasurement tm, int resultSize,
      Exception exception) {
    CouchbaseIOQuery query = new CouchbaseIOQuery(tm, callInfo, collector.stackProvider().getStackSnapshot(), type,
        CouchbaseResultCounter.constantCallable(resultSize), exception);
    this.handleQuery(query);
  }

  private void addViewQuery(CouchbaseQueryType type, CouchbaseIOQuery.CouchbaseCallInfo callInfo, TimeMeasurement tm,
      XrCouchbaseBucket bucket, Object[] args, Object result, Exception exception) {

    // View calls are expected to carry the view query as their first argument; a different type
    // there throws ClassCastException. Its design becomes the label and its view the detail shown
    // for the call.
    XrCouchbaseViewQuery viewQuery = (XrCouchbaseViewQuery) args[0];
    callInfo.label = viewQuery.getDesign();
    callInfo.detail = viewQuery.getView();
    CouchbaseIOQuery query = new CouchbaseIOQuery(tm, callInfo, collector.stackProvider().getStackSnapshot(), type,
        CouchbaseResultCounter.sizeCallable(result), exception, this.futureFactory.createViewDef(bucket, viewQuery));
    this.handleQuery(query);
  }

  /**
   * Each recorded query is stored first, then counted in the stats, then triggers the version
   * report.
   */
  private void handleQuery(CouchbaseIOQuery query) {
    collector.add(query);
    statsReporting.recordQuery(query);
    versionReporting.reportVersion();
  }
}
