/*
 * Holds one recorded Couchbase operation. Timing, stack trace and exception go to the DBIOQuery
 * base. The call target, operation and arguments stay here, with the resolved query type, an
 * optional deferred row count and an optional future view definition, for
 * CouchbaseIOQueryConverter to turn into protocol data later.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.couchbase.CouchbaseViewDef;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class CouchbaseIOQuery extends DBIOQuery {

  /**
   * Only simbaquery maps to "simba-jdbc", and every other query type reports "couchbase".
   */
  private static String driverNameFor(CouchbaseQueryType queryType) {
    return queryType.equals(CouchbaseQueryType.simbaquery) ? "simba-jdbc" : "couchbase";
  }

  public final Future<CouchbaseViewDef> viewDefFuture;
  public final Callable<Integer> rowCounter;
  public final CouchbaseQueryType queryType;
  public final CouchbaseCallInfo callInfo;

  /**
   * Short form for queries that have no view definition, and it leaves viewDefFuture null.
   */
  public CouchbaseIOQuery(TimeMeasurement timeMeasurement, CouchbaseCallInfo callInfo, StackTraceBuilder stackTrace, CouchbaseQueryType queryType, Callable<Integer> rowCounter, Exception exception) {
    this(timeMeasurement, callInfo, stackTrace, queryType, rowCounter, exception, null);
  }

  public CouchbaseIOQuery(TimeMeasurement timeMeasurement, CouchbaseCallInfo callInfo, StackTraceBuilder stackTrace, CouchbaseQueryType queryType, Callable<Integer> rowCounter, Exception exception, Future<CouchbaseViewDef> viewDefFuture) {
    // The base gets empty strings and zero instead of query details, because the converter derives
    // the query text and parameters from callInfo and queryType.
    super(IOQueryData.QueryType.couchbase, timeMeasurement.startTimeInMillis, timeMeasurement.durationInNanos, "", "", stackTrace, driverNameFor(queryType), 0);

    this.queryType = queryType;
    this.callInfo = callInfo;
    this.exception = exception;
    // May be null. The converter reads it only for mapreduce and spatial types, and there a null
    // ends in the unavailable-view fallback.
    this.viewDefFuture = viewDefFuture;
    this.rowCounter = rowCounter;
  }

  public static class CouchbaseCallInfo {
    public final String target;
    public final String operation;
    public final Object[] args;

    public String label;
    public String detail;

    public CouchbaseCallInfo(String target, String operation, Object[] args) {
      this.target = target;
      this.operation = operation;
      this.args = args;
    }
  }
}
