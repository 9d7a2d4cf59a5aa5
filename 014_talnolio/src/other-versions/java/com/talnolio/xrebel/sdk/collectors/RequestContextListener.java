/*
 * Receives a callback when a request context starts, with its root method info, and when it stops.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.traces.RootMethodInfo;

public interface RequestContextListener {
  public void onContextStarted(RequestContext context, RootMethodInfo info);
  public void onContextStopped(RequestContext context);
}
