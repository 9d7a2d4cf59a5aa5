/*
 * Resolves a request's trace filter result in three steps: it picks the request's trace context,
 * blocks until that context's stackNodeFilter is set, then reads its result. A request without a
 * context, or a failed read, gives null.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.Collection;

public class RequestTraceFilterProvider implements TraceFilterProvider {

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  /**
   * Waits until the trace context has a stack node filter and returns its result.
   */
  private TraceResult resolveFilter(TraceContext traceContext) {
    awaitFilter(traceContext);

    TraceResult result = null;
    try {
      // Any exception from get() is logged and null is returned, so callers see the same null as
      // for a request with no trace.
      result = traceContext.stackNodeFilter.get();
    } catch (Exception e) {
      logger.error("Failed to get trace: " + e, e);
    }
    return result;
  }

  private void awaitFilter(TraceContext traceContext) {
    // Holds the context's monitor while waiting. wait() releases it and wakes on notify or
    // notifyAll on the same context, or spuriously, so the loop re-checks the field each time.
    synchronized (traceContext) {
      while (traceContext.stackNodeFilter == null) {
        try {
          traceContext.wait();
        } catch (InterruptedException e) {
          // keep waiting
        }
      }
    }
  }

  @Override
  public TraceResult getFilter(RequestContext context) {
    TraceContext traceContext = findTraceContext(context);
    if (traceContext != null) {
      return resolveFilter(traceContext);
    } else {
      return null;
    }
  }


  private TraceContext findTraceContext(RequestContext context) {
    Collection<?> all = context.getSource(TraceContext.class).getAll();

    if (all != null) {
      // A count other than one is only logged. With two contexts the first in iteration order is
      // used, and with none null is returned.
      if (all.size() != 1) {
        logger.info("There should be exactly 1 trace context registered during request: " + all);
      }
      return all.size() > 0 ? (TraceContext) all.iterator().next() : null;
    } else {
      logger.info("TraceProvider.getTracecontext(): No trace context registered");
      return null;
    }
  }

}
