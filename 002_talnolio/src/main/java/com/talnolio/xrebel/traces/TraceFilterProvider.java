/*
 * Contract for getting a request's trace filter result; the request-based implementation returns
 * null when the request has no trace.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.traces.filter.TraceResult;

public interface TraceFilterProvider {
  TraceResult getFilter(RequestContext context);
}
