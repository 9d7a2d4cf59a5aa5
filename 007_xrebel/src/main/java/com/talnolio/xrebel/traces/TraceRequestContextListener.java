/*
 * Bridges request lifecycle events to the shared TraceLog, starting a trace for the request's root
 * method when a context starts and stopping it when the context stops.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.traces.TraceLog;

@Singleton
public class TraceRequestContextListener implements RequestContextListener{

  @Override
  public void onContextStarted(@Nullable RequestContext owner, RootMethodInfo rootMethodInfo) {
    // The owner may be null; only the root method info is passed on.
    TraceLog.getInstance().startTrace(rootMethodInfo);
  }

  @Override
  public void onContextStopped(RequestContext owner) {
    TraceLog.getInstance().stopTrace();
  }

}
