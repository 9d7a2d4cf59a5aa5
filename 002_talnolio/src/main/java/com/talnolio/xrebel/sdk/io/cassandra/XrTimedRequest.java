/*
 * Pairs a request's executed statement with its time measurement.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.sdk.time.TimeMeasurement;

public interface XrTimedRequest
{

  TimeMeasurement __xr__getTime();

  Object __xr__getStatement();
}
