package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.traces.filter.TraceResult;

public interface AsyncFutureContext {

  /**
   * Filters and modifies the trace by merging any async contexts that are
   * children of the passed collector context into the trace tree.
   *
   * @param trace the trace generated
   * @param context the top most collector context that started the trace
   * @return resulting trace with async traces merged into it
   */
  TraceResult filter(TraceResult trace, CollectorContext context);

  /**
   * Same as the two-argument form, but the given filter decides which async children count as
   * already merged. This lets callers track merges per trace instead of per context.
   */
  TraceResult filter(TraceResult trace, CollectorContext context, AsyncContextFilter filter);

}
