/*
 * Forwards request lifecycle events to the trace log. A started context, which may be null, starts
 * a trace with its root method info, and a stopped context stops the current trace without passing
 * the context.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.traces.TraceLog;

@Singleton
public class RequestTraceListener implements RequestContextListener {

  private final TraceLog traceLog;

  @Inject
  public RequestTraceListener(TraceLog traceLog) {
    this.traceLog = traceLog;
  }

  public void onContextStarted(@Nullable RequestContext context, RootMethodInfo rootMethodInfo) {
    traceLog.startTrace(context, rootMethodInfo);
  }

  public void onContextStopped(RequestContext context) {
    traceLog.stopTrace();
  }
}
