/*
 * Exposes one fixed TraceContext through the Collector interface: getAll yields that single
 * context, count is always 1, and stop is passed on to the context.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.Stoppable;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TraceCollector implements Collector, Stoppable {

  private final TraceContext context;

  public TraceCollector(TraceContext context) {
    this.context = context;
  }

  public boolean accept(TraceContext o) {
    return false; // additions are ignored
  }

  public List<TraceContext> getTraceContexts() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<TraceContext> getAll() {
    // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from the returned
    // collection.
    return Arrays.asList(context);
  }

  @Override
  public void stop() {
    context.stop();
  }

  @Override
  public int count() {
    return 1;
  }

  public Collection getUnderlyingList() {
    return getTraceContexts();
  }

  @Override
  public boolean add(Object o) {
    // Adding changes nothing and returns false. The cast still throws ClassCastException for an
    // object that is not a TraceContext.
    return accept((TraceContext)o);
  }

}
