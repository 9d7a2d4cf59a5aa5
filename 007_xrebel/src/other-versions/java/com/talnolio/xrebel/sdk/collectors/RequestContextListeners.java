/*
 * Passes each request context start and stop event to every listener in the injected set, in the
 * set's iteration order. An exception thrown by one listener stops delivery to the listeners after
 * it.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.Set;

/**
 * Delivers request context events to listeners.
 *
 */

@Singleton
public class RequestContextListeners implements RequestContextListener {

  private final Set<RequestContextListener> listeners;

  @Inject
  public RequestContextListeners(Set<RequestContextListener> listeners) {
    this.listeners = listeners;
  }

  @Override
  public void onContextStarted(final RequestContext context, RootMethodInfo rootMethodInfo) {
    for (RequestContextListener l : listeners) {
      l.onContextStarted(context, rootMethodInfo);
    }
  }

  @Override
  public void onContextStopped(final RequestContext context) {
    for (RequestContextListener l : listeners) {
      l.onContextStopped(context);
    }
  }
}
