/*
 * Turns a request's trace context into a StackNodeResult. It picks the request's trace context and
 * blocks until that context has a stack node filter. It then reads the filter's result and copies
 * it with the context's traceDataEnabled flag. Any failure along the way yields null.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Collection;

@Singleton
public class StackNodeFilterProvider implements TraceFilterFactory {
  private final static Logger LOG = LoggerFactory.getLogger("Trace");

  private StackNodeResult getStackNodeFilter(TraceContext traceContext) {
    StackNodeResult stackNodeResult = null;
    waitForStackNodeFilter(traceContext);

    // Interruption or any other failure from get is logged and leaves the result null, which
    // create turns into a null answer.
    try {
      stackNodeResult = traceContext.stackNodeFilter.get();
    } catch (InterruptedException e) {
      LOG.warn("Stack node filtering was interrupted.", e);
    } catch (Exception e) {
      LOG.error("Failed to get trace: ", e);
    }

    return stackNodeResult;
  }

  public StackNodeResult create(RequestContext ctx) {
    // get the relevant trace context
    TraceContext traceContext = getTraceContext(ctx);

    // if we found the trace context, wait for its filtered result
    if (traceContext != null) {
      StackNodeResult tmp = getStackNodeFilter(traceContext);

      if (tmp != null) {
        return new StackNodeResult(tmp.traceId, tmp.stackNode, traceContext.traceDataEnabled);
      }
    }

    return null;
  }

  private TraceContext getTraceContext(RequestContext ctx) {
    Collection<TraceContext> traceCtxs = ctx.getElements(TraceContext.class);

    if (traceCtxs == null) {
      LOG.info("TraceProvider.getTraceContext(): No trace context registered");
      return null;
    } else if (traceCtxs.size() != 1) {
      LOG.info("There should be exactly 1 trace context registered during request: " + traceCtxs);
    }

    // With several contexts the first from the iterator is used after logging; an empty collection
    // gives null.
    return (traceCtxs.size() > 0) ? traceCtxs.iterator().next() : null;
  }

  private void waitForStackNodeFilter(TraceContext traceContext) {
    // Waits on the context's own monitor, so whatever sets stackNodeFilter must notify on that
    // object. The loop rechecks the field after each wake-up, and an interrupt does not end the
    // wait.
    synchronized (traceContext) {
      while (traceContext.stackNodeFilter == null) {
        try {
          traceContext.wait();
        } catch (InterruptedException e) {
          // keep trying
        }
      }
    }
  }
}
