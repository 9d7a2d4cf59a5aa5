/*
 * Holds one recorded Couchbase call. The base DBIOQuery fields come from the time measurement,
 * with the query type fixed to couchbase and a driver name that separates Simba JDBC queries from
 * native client calls. The subclass adds the classified query type, the call info, an optional
 * row-count callable and an optional future view definition, and CouchbaseIOQueryConverter reads
 * all of these later.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class CouchbaseIOQuery extends DBIOQuery {

  public final CouchbaseQueryType queryType;

  public final CouchbaseCallInfo callInfo;
  
  /**
   * May be null, and the converter then reports zero rows; it is only called at conversion time,
   * so the count reflects the result at that moment.
   */
  public final Callable<Integer> rowCountSource;
  
  /**
   * Null when the shorter constructor is used; only view queries read it.
   */
  public final Future<CouchbaseViewDef> viewDefFuture;
    
  public CouchbaseIOQuery(TimeMeasurement time, CouchbaseCallInfo callInfo, StackTraceBuilder stackTraceBuilder, CouchbaseQueryType queryType, Callable<Integer> rowCountSource, Exception ex, Future<CouchbaseViewDef> viewDefFuture) {
    super(
      IOQueryData.QueryType.couchbase,
      time.startTimeInMillis,
      time.durationInNanos,
      "",
      "",
      stackTraceBuilder,
      driverNameFor(queryType),
      0
    );
    this.queryType = queryType;
    this.callInfo = callInfo;
    this.exception = ex;
    this.viewDefFuture = viewDefFuture;
    this.rowCountSource = rowCountSource;
  }
  
  public CouchbaseIOQuery(TimeMeasurement time, CouchbaseCallInfo callInfo, StackTraceBuilder stackTraceBuilder, CouchbaseQueryType queryType, Callable<Integer> rowCountSource, Exception ex) {
    this(time, callInfo, stackTraceBuilder, queryType, rowCountSource, ex, null);
  }
  
  private static String driverNameFor(CouchbaseQueryType type) {
    return type.equals(CouchbaseQueryType.simbaquery) ? "simba-jdbc" : "couchbase"; 
  }
  
  public static class CouchbaseCallInfo {
    
    public final String target;
    
    /**
     * displayName and description are mutable and are never set by the constructor.
     */
    public String displayName;
    
    public String description;
    
    public final String operation;
    
    public final Object[] arguments;
    
    public CouchbaseCallInfo(String target, String operation, Object[] arguments) {
      this.target = target;
      this.operation = operation;
      this.arguments = arguments;
    }
    
  }
  
  
}
