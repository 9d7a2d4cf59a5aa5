/*
 * Fans each start and stop event out to every injected listener in the set's iteration order. A
 * listener that throws ends the loop, so the listeners after it miss that event.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.Set;

/**
 * Forwards context events to all injected {@link RequestContextListener}s.
 */
@Singleton
public class RequestContextListeners implements RequestContextListener {

    private final Set<RequestContextListener> listeners;

    @Inject
    public RequestContextListeners(Set<RequestContextListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onContextStarted(RequestContext sink, RootMethodInfo rootMethod) {
        for (RequestContextListener listener : listeners) {
            listener.onContextStarted(sink, rootMethod);
        }
    }

    @Override
    public void onContextStopped(RequestContext sink) {
        for (RequestContextListener listener : listeners) {
            listener.onContextStopped(sink);
        }
    }

}
