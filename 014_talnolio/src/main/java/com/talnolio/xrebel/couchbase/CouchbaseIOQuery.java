/*
 * Wraps one intercepted Couchbase or Simba JDBC call as an IO event of the couchbase event type.
 * The start time and duration come from the TimeMeasurement, and the system name comes from the
 * query type. The row count is not stored as a number: resultCallable supplies it when asked, and
 * viewDefFuture can supply a view definition later. Equality is by identity, so each recorded call
 * stays distinct.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class CouchbaseIOQuery extends IOQuery {

  public final CouchbaseQueryType queryType;

  public final CouchbaseCallInfo callInfo;
  public final Future<CouchbaseViewDef> viewDefFuture;
  public final Callable<Integer> resultCallable;

  public CouchbaseIOQuery(
      TimeMeasurement measurement,
      CouchbaseCallInfo callInfo,
      StackSnapshot stackSnapshot,
      CouchbaseQueryType queryType,
      Callable<Integer> resultCallable,
      Exception exception,
      Future<CouchbaseViewDef> viewDefFuture) {

    super(
        IOEvent.EventType.couchbase,
        measurement.startTimeInMillis,
        measurement.durationInNanos,
        "",
        "",
        stackSnapshot,
        systemNameOf(queryType)
    );

    this.queryType = queryType;
    this.callInfo = callInfo;
    this.exception = exception;
    this.viewDefFuture = viewDefFuture;
    this.resultCallable = resultCallable;
  }

  private static String systemNameOf(CouchbaseQueryType queryType) {
    // Only simbaquery reports simba-jdbc; every other type reports couchbase. A null queryType
    // throws NullPointerException here, before any field is set.
    return queryType.equals(CouchbaseQueryType.simbaquery) ? "simba-jdbc" : "couchbase";
  }

  public CouchbaseIOQuery(
      TimeMeasurement measurement,
      CouchbaseCallInfo callInfo,
      StackSnapshot stackSnapshot,
      CouchbaseQueryType queryType,
      Callable<Integer> resultCallable,
      Exception exception) {

    // Passes a null viewDefFuture, so readers of that field must allow null.
    this(measurement, callInfo, stackSnapshot, queryType, resultCallable, exception, null);
  }

  public static class CouchbaseCallInfo {

    public final String target;
    public final String method;
    public final Object[] args;

    /**
     * Unlike target, method and args, these are not final and the constructor leaves them null, so
     * they can be filled in after construction.
     */
    public String label;
    public String detail;

    public CouchbaseCallInfo(String target, String method, Object[] args) {
      this.target = target;
      this.method = method;
      this.args = args;
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Two queries with identical fields still count as different entries in sets and maps;
    // hashCode matches this rule.
    return this == obj;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

}
