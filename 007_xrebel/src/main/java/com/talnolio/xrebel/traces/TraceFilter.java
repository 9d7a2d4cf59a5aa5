/*
 * Contract for turning a finished request context into a TraceResult.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.traces.filter.TraceResult;

public interface TraceFilter {

  public TraceResult filter(RequestContext context);

}
