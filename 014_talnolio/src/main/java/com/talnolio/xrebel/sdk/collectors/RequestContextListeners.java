/*
 * Fans each request context start and stop event out to every listener in an injected set, so
 * callers can hold one listener that stands for all of them.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.Set;

@Singleton
public class RequestContextListeners implements RequestContextListener {

  private final Set<RequestContextListener> listeners; 

  @Inject
  public RequestContextListeners(Set<RequestContextListener> listeners) {
    this.listeners = listeners;
  }

  @Override
  public void onContextStarted(RequestContext context, RootMethodInfo info) {
    // Listeners run in the set's iteration order, and an exception from one stops delivery to the
    // rest.
    for (RequestContextListener listener : listeners) {
      listener.onContextStarted(context, info);
    }
  }

  @Override
  public void onContextStopped(RequestContext context) {
    for (RequestContextListener listener : listeners) {
      listener.onContextStopped(context);
    }
  }

}
