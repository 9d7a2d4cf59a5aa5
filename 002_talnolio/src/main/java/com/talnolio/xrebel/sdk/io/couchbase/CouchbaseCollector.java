/*
 * Turns intercepted Couchbase calls into CouchbaseIOQuery records. Callers bracket each call with
 * startCall and registerCall. registerCall classifies the query and counts the result rows, then
 * sends spatial and map-reduce view calls through addViewQuery and all others through
 * addGeneralQuery. Both paths end in handleQuery, which adds the record to the shared IOCollector
 * and then reports statistics and the server version. The injected instance is published
 * statically for getInstance.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.io.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.io.couchbase.CouchbaseQueryTypeResolver;
import com.talnolio.xrebel.io.couchbase.CouchbaseRowCounter;
import com.talnolio.xrebel.io.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.io.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.io.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.CountingMonitor;

@Singleton
public class CouchbaseCollector
{

  private final static Logger log = LoggerFactory.getLogger("CouchbaseCollector");
  private static CouchbaseCollector INSTANCE;

  private final IOCollector collector;
  private final CouchbaseViewDefFactory futureFactory;
  private final CouchbaseStatsReporting statsReporting;
  private final CouchbaseVersionReporting versionReporting;

  /**
   * Tracks the startCall/registerCall bracket. registerCall exits before it checks the monitor, so
   * every registerCall needs a matching earlier startCall.
   */
  private final CountingMonitor callMonitor= new CountingMonitor();

  @Inject
  public CouchbaseCollector(IOCollector collector, CouchbaseViewDefFactory futureFactory, 
      CouchbaseStatsReporting statsReporting, CouchbaseVersionReporting versionReporting)
  {
    this.collector= collector;
    this.futureFactory= futureFactory;
    this.statsReporting= statsReporting;
    this.versionReporting= versionReporting;
    INSTANCE= this;
  }

  public static CouchbaseCollector getInstance()
  {
    return INSTANCE;
  }

  public void startCall()
  {
    callMonitor.enter();
  }

  public void registerCall(String query, TimeMeasurement timeMeasurement, XrCouchbaseBucket bucket, Object[] params, Object resultObj, Exception exception)
  {
    // If the monitor is still active after this exit, the call is skipped; only a call whose exit
    // leaves the monitor inactive is recorded.
    callMonitor.exit();
    if (callMonitor.isActive())
      return;

    Exception e= exception;
    // Errors carried by the result replace the exception passed in, even when reading them yields
    // null. If reading them throws, the passed exception is kept.
    if (resultObj instanceof XrCouchbaseResult)
    {
      XrCouchbaseResult couchbaseResult= (XrCouchbaseResult) resultObj;
      try
      {
        e= couchbaseResult.__xr__getErrorsAsException();
      }
      catch (Exception ex)
      {
        log.error("Unable to get errors from query response: ", ex);
      }
    }

    // bucket must be non-null here, because its name labels the call.
    CouchbaseIOQuery.CouchbaseCallInfo info= new CouchbaseIOQuery.CouchbaseCallInfo(bucket.name(), query, params);
    CouchbaseQueryType queryType= CouchbaseQueryTypeResolver.resolveQueryType(query, params);
    int rows= CouchbaseRowCounter.countRows(resultObj);
    // View calls derive their row count from the result object through a callable and also get a
    // view-definition future. Other calls carry the rows counted above as a constant.
    if (queryType == CouchbaseQueryType.spatial || queryType == CouchbaseQueryType.mapreduce)
      addViewQuery(queryType, info, timeMeasurement, bucket, params, rows, resultObj, e);
    else
      addGeneralQuery(queryType, info, timeMeasurement, rows, e);
  }

  public void addGeneralQuery(CouchbaseQueryType queryType, CouchbaseIOQuery.CouchbaseCallInfo info, TimeMeasurement timeMeasurement, int rows, Exception e)
  {
    CouchbaseIOQuery cbQuery= new CouchbaseIOQuery(timeMeasurement,
        info,
        collector.stackProvider().getStackTrace(),
        queryType,
        CouchbaseRowCounter.constantCallable(rows),
        e);
    handleQuery(cbQuery);
  }

  private void addViewQuery(CouchbaseQueryType queryType, CouchbaseIOQuery.CouchbaseCallInfo info, TimeMeasurement timeMeasurement, XrCouchbaseBucket bucket, Object[] params, int rows, Object resultObj, Exception e)
  {
    // Precondition: params holds an XrCouchbaseViewQuery at index 0. An empty array or another
    // type throws here, and nothing in this class catches it.
    XrCouchbaseViewQuery query= (XrCouchbaseViewQuery) params[0];

    // The design name becomes the label and the view name the detail, overwriting whatever the
    // call info held before.
    info.label= query.getDesign();
    info.detail= query.getView();
    CouchbaseIOQuery cbQuery= new CouchbaseIOQuery(timeMeasurement,
        info,
        collector.stackProvider().getStackTrace(),
        queryType,
        CouchbaseRowCounter.toRowCountCallable(resultObj),
        e,
        futureFactory.createFuture(bucket, query));
    handleQuery(cbQuery);
  }

  /**
   * The record is added to the collector first; statistics and version reporting run after it.
   */
  private void handleQuery(CouchbaseIOQuery cbQuery)
  {
    collector.add(cbQuery);
    statsReporting.report(cbQuery);
    versionReporting.report();
  }

}
