/*
 * Wraps one fixed trace context as a collector. It reports a count of one, returns that context
 * from getAll and stops it on stop. It rejects anything added, because accepts always answers
 * false.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.Stoppable;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Arrays;
import java.util.Collection;

public class SingleTraceContextCollector implements Collector, Stoppable {

  public final TraceContext traceContext;

  public SingleTraceContextCollector(TraceContext traceContext) {
    this.traceContext = traceContext;
  }

  public boolean accepts(TraceContext ctx) {
    return false;
  }

  public Collection<TraceContext> getAll() {
    return Arrays.asList(traceContext);
  }

  public void stop() {
    traceContext.stop();
  }

  public int count() {
    return 1;
  }

  public boolean add(Object element) {
    return accepts((TraceContext) element);
  }
}
