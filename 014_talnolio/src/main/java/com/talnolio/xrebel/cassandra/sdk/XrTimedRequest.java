/*
 * Pairs a request's time measurement with its statement, which CassandraCollector then classifies.
 */
package com.talnolio.xrebel.cassandra.sdk;

import com.talnolio.xrebel.sdk.time.TimeMeasurement;

public abstract interface XrTimedRequest {
  public abstract TimeMeasurement __xr__getTime();
  
  public abstract Object __xr__getStatement();
}
