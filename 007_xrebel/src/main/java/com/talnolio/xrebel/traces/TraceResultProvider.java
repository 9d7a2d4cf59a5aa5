/*
 * Produces the trace result of a request: it finds the request's single TraceContext, blocks until
 * that context's stack node filter exists, reads the result from it, and copies it together with
 * the context's traceDataEnabled flag.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.Collection;

public class TraceResultProvider implements TraceFilter {

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  private TraceResult getTraceResult(TraceContext tc) {
    // Waiting first means get is never called on a null filter.
    awaitFilter(tc);
    try {
      return tc.stackNodeFilter.get();
    }
    catch (Exception e) {
      logger.error("Failed to get trace: " + e, e);
      return null;
    }
  }

  private void awaitFilter(TraceContext tc) {
    synchronized (tc) {
      // Holding the context's monitor is required for wait; the loop re-checks after each wakeup,
      // so spurious wakeups do not end it early.
      while (tc.stackNodeFilter == null) {
        try {
          tc.wait();
        }
        catch (InterruptedException e) {
          // An interrupt does not end the wait; the loop simply checks again.
          continue;
        }
      }
    }
  }

  @Override
  public TraceResult filter(RequestContext context) {
    TraceContext traceContext = findTraceContext(context);
    if(traceContext != null) {
      TraceResult traceResult = getTraceResult(traceContext);
      if(traceResult != null) {
        // Copies the result fields and adds the context's traceDataEnabled flag.
        return new TraceResult(
                 traceResult.executionTime, traceResult.node, traceResult.nodeData, traceContext.traceDataEnabled);
      }
    }
    return null;
  }

  private TraceContext findTraceContext(RequestContext context) {
    Collection<TraceContext> set = context.getSource(TraceContext.class).getAll();
    if(set != null) {
      // More than one context is only logged; the first in iteration order is used, and an empty
      // collection gives null.
      if(set.size() != 1) {
        logger.info("There should be exactly 1 trace context registered during request: " + set);
      }
      return set.size() > 0 ? set.iterator().next() : null;
    }
    logger.info("TraceProvider.getTracecontext(): No trace context registered");
    return null;
  }

}
