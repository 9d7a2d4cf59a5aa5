/*
 * Ties the request lifecycle to the shared TraceLog: starting a request context starts a trace for
 * its root method, and stopping a context stops the trace; the parent and context arguments are
 * not used.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.traces.TraceLog;

@Singleton
public class RequestTraceListener implements RequestContextListener {

  @Override
  public void onContextStarted(@Nullable RequestContext parent, RootMethodInfo rmi) {
    TraceLog.getInstance().startTrace(rmi);
  }

  @Override
  public void onContextStopped(RequestContext context) {
    TraceLog.getInstance().stopTrace();
  }

}
