package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.TraceContext;

@Singleton
public class CurrentTraceNodes {
  /**
   * Returns the current trace node, or the root node if there is no current one.
   * @return null if not in the scope of trace
   */
  public CallTraceNode currentTraceNode() {
    // Returns null outside a trace, and callers must handle that.
    TraceContext traceContext = (TraceContext) CurrentSinks.get(ContextType.TRACE);
    if (traceContext != null) {
      return traceContext.traceTree.currentOrRoot();
    }
    return null;
  }
}
