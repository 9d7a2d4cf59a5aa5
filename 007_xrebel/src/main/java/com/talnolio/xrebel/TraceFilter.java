package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.traces.filter.TraceResult;

public interface TraceFilter {

  /**
   * Both overloads are abstract, so every implementation must also supply the form taking the
   * async filter.
   */
  TraceResult filter(TraceResult traceResult, CollectorContext context);

  /**
   * Variant of {@link #filter(TraceResult, CollectorContext)} that also receives an
   * {@link AsyncCollectorFilter}.
   */
  TraceResult filter(TraceResult traceResult, CollectorContext context, AsyncCollectorFilter asyncFilter);
}
