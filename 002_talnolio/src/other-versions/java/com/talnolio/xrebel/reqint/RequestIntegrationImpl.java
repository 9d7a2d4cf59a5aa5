/*
 * Dispatches request lifecycle events from instrumented containers to the injected set of request
 * listeners and installs request and response interceptors. fireRawRequest runs on the raw
 * objects: it resets interceptors, tells listeners, lets the internal request handler claim the
 * request, and otherwise sets up interceptors. fireBeforeRequest and fireRequestFinally only
 * notify listeners, each timed by a performance monitor. Every listener call goes through
 * notifyListeners, which keeps one listener's failure from reaching the others.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.ValueConsumer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.PerformanceMonitor;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.reqint.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.sdk.reqint.HttpServletResponseInterceptorImpl;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

@Singleton
public class RequestIntegrationImpl implements RequestIntegration {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  private final RebelConfiguration configuration;
  private final RequestInfoManager requestInfoManager;
  private final InjectionSetup injectionSetup;
  private final InternalRequestHandler requestHandler;

  /**
   * Never null after construction: a null injected set becomes an empty one, so iteration and
   * size() need no checks.
   */
  private final Set<RequestListener> listeners;

  @Inject
  public RequestIntegrationImpl(
      RebelConfiguration configuration,
      RequestInfoManager requestInfoManager,
      InjectionSetup injectionSetup,
      Set<RequestListener> listeners,
      InternalRequestHandler requestHandler
  ) {
    this.configuration = configuration;
    this.requestInfoManager = requestInfoManager;
    this.injectionSetup = injectionSetup;
    this.listeners = listeners == null ? Collections.<RequestListener>emptySet() : listeners;
    this.requestHandler = requestHandler;
  }

  @Override
  public boolean fireRawRequest(final XrServletContext context, Object request, Object response) {
    // A request or response that is not the Xr servlet type is ignored: no listener is told and
    // false is returned.
    if (isServletRequestAndResponse(request, response)) {
      final XrHttpServletRequest r = (XrHttpServletRequest) request;
      final XrHttpServletResponse p = (XrHttpServletResponse) response;
      // Both interceptors are reset before anything else because injectInterceptors wraps whatever
      // interceptor it finds; one already set would otherwise be wrapped again.
      clearInterceptors(r, p);
      notifyListeners(new ValueConsumer<RequestListener>() {
        @Override
        public void accept(RequestListener t) {
          t.rawRequest(context, r, p);
        }
      });
      // handle internal requests
      if (requestHandler != null && requestHandler.handle(context, r, p)) {
        fireRequestFinally(context);
        return true;
      }

      injectInterceptors(context, r, p);
    }

    return false;
  }

  @Override
  public void fireBeforeRequest(final XrServletContext context, final Object request, final RootMethodInfo rootMethodInfo) {
    // Only the request type is checked here; no response is involved.
    if (!isServletRequest(request)) return;
    // The monitor may be null, which the finally block allows for.
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("fireBeforeRequest");
    try {
      notifyListeners(new ValueConsumer<RequestListener>() {
        @Override
        public void accept(RequestListener listener) {
          listener.beforeRequest(context, (XrHttpServletRequest)request, rootMethodInfo);
        }
      });
      if (log.isTraceEnabled()) log.trace("Before request listeners done, on " + Platform.describe(context) + " global = " + listeners.size());
    } finally {
      if (monitor != null) monitor.stop();
    }
  }

  @Override
  public void fireRequestFinally(final XrServletContext context) {
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("fireRequestFinally");
    try {
      notifyListeners(new ValueConsumer<RequestListener>() {
        @Override
        public void accept(RequestListener listener) {
          listener.requestFinally();
        }
      });
      if (log.isTraceEnabled()) log.trace("Request finally listeners done, on " + Platform.describe(context) + " global = " + listeners.size());
    } finally {
      if (monitor != null) monitor.stop();
    }
  }

  /**
   * Catches Throwable per listener, so a failing listener is logged and the rest still run; the
   * order is that of the set's iterator.
   */
  private void notifyListeners(ValueConsumer<RequestListener> c) {
    Iterator<RequestListener> i = listeners.iterator();
    RequestListener listener;
    while (i.hasNext()) {
      listener = i.next();
      try {
        c.accept(listener);
      } catch (Throwable e) {
        log.errorEcho("An error occured in a request listener", e);
      }
    }
  }

  private boolean isServletRequest(Object request) {
    return request instanceof XrHttpServletRequest;
  }

  private boolean isServletRequestAndResponse(Object request, Object response) {
    return isServletRequest(request) && response instanceof XrHttpServletResponse;
  }

  private void clearInterceptors(XrHttpServletRequest r, XrHttpServletResponse p) {
    r.setXRebelInterceptor(null);
    p.setXRebelInterceptor(null);
  }

  private void injectInterceptors(XrServletContext context, XrHttpServletRequest r, XrHttpServletResponse p) {
    // Injection setup runs first, so any interceptor it installs becomes the inner delegate of the
    // wrappers added below.
    injectionSetup.handleInjection(context, r, p);
    // With request info on, the request gets a body interceptor given maxBodyLength and the
    // response a response interceptor, each wrapping the previous interceptor, which may be null.
    if (configuration.requestInfo) {
      HttpServletRequestInterceptor requestInterceptor = r.getXRebelInterceptor();
      r.setXRebelInterceptor(new HttpServletRequestBodyInterceptor(requestInfoManager, requestInterceptor, configuration.maxBodyLength));

      HttpServletResponseInterceptor responseInterceptor = p.getXRebelInterceptor();
      p.setXRebelInterceptor(new HttpServletResponseInterceptorImpl(requestInfoManager, responseInterceptor));
    }
  }
}
