/*
 * Routes request lifecycle events to the injected listeners and sets up per-request interceptors.
 * fireRawRequest is the entry point. It admits only request and response objects of the Xr servlet
 * or server types and first clears any interceptors already set on them. It then notifies
 * listeners, and either lets the internal request handler answer the request, firing
 * requestFinally at once and returning true, or installs fresh interceptors and returns false.
 * fireBeforeRequest and fireRequestFinally only notify listeners. Every notification goes through
 * notifyListeners, which keeps one failing listener from stopping the rest.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.util.Consumer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.logging.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.reqint.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.sdk.reqint.HttpServletResponseInterceptorImpl;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.Collections;
import java.util.Set;

/**
 * Dispatches request lifecycle events of servlet containers and of the HTTP servers without a
 * servlet API (Vert.x, Reactor Netty, Micronaut) to every bound RequestListener and installs the
 * request and response interceptors for each request.
 */
@Singleton
public class RequestIntegrationImpl implements RequestIntegration {

  /**
   * Used only for trace messages after listener rounds, and only when trace is enabled.
   */
  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  /**
   * Shows listener failures to the user instead of letting them propagate into request handling.
   */
  private static final ConsoleLogger consoleLogger = ConsoleLogger.getInstance();

  private final RebelConfiguration configuration;

  private final RequestInfoManager requestInfoManager;

  private final InjectionSetup injectionSetup;

  private final InternalRequestHandler internalRequestHandler;

  /**
   * Never null after construction; an empty set turns every notification into a no-op.
   */
  private final Set<RequestListener> listeners;

  @Inject
  public RequestIntegrationImpl(RebelConfiguration configuration, RequestInfoManager requestInfoManager, InjectionSetup injectionSetup, Set<RequestListener> listeners, InternalRequestHandler internalRequestHandler) {
    this.configuration = configuration;
    this.requestInfoManager = requestInfoManager;
    this.injectionSetup = injectionSetup;
    this.internalRequestHandler = internalRequestHandler;
    // A null listener set is replaced by an empty one, so the loop in notifyListeners needs no
    // null check.
    this.listeners = (listeners != null) ? listeners : Collections.<RequestListener>emptySet();
  }

  /**
   * Returns true only when the internal handler took the request, and in that case requestFinally
   * has already been fired here.
   */
  @Override
  public boolean fireRawRequest(final XrServletContext servletContext, final Object request, final Object response) {
    // Request and response are tested separately, so a servlet-type request with a server-type
    // response is also accepted; any other type returns false before anything is touched.
    if (!isServletRequestAndResponse(request, response)) {
      return false;
    }

    final XrHttpIntegrationRequest servletRequest = (XrHttpIntegrationRequest)request;
    final XrHttpIntegrationResponse servletResponse = (XrHttpIntegrationResponse)response;

    // Cleared before listeners run and before the handler decides, so no interceptor set earlier
    // on these objects stays in place for this request.
    clearInterceptors(servletRequest, servletResponse);

    notifyListeners(new Consumer<RequestListener>() {
      @Override
      public void accept(RequestListener listener) {
        listener.rawRequest(servletContext, servletRequest, servletResponse);
      }
    });

    // A null handler simply means no request is handled internally, and control falls through to
    // interceptor installation.
    if (internalRequestHandler != null && internalRequestHandler.handle(servletContext, servletRequest, servletResponse)) {
      // A request answered here goes no further through this class, so its finally event is sent
      // now.
      fireRequestFinally(servletContext);
      return true;
    }

    // Interceptors are installed only for requests the internal handler did not take.
    installInterceptors(servletContext, servletRequest, servletResponse);

    return false;
  }

  @Override
  public void fireBeforeRequest(final XrServletContext servletContext, final Object request, final RootMethodInfo rootMethodInfo) {
    // Only the request type is checked here, since no response is involved in this event.
    if (!isServletRequest(request)) {
      return;
    }

    notifyListeners(new Consumer<RequestListener>() {
      @Override
      public void accept(RequestListener listener) {
        listener.beforeRequest(servletContext, (XrHttpIntegrationRequest) request, rootMethodInfo);
      }
    });

    // Guarded so the message string is not built when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace("Before request listeners done, on " + Platform.identityString(servletContext) + " global = " + listeners.size());
    }
  }

  @Override
  public void fireRequestFinally(final XrServletContext servletContext) {
    notifyListeners(new Consumer<RequestListener>() {
      @Override
      public void accept(RequestListener listener) {
        listener.requestFinally();
      }
    });

    if (logger.isTraceEnabled()) {
      logger.trace("Request finally listeners done, on " + Platform.identityString(servletContext) + " global = " + listeners.size());
    }
  }

  /**
   * Listeners are called in the set's iteration order. Any Throwable, Errors included, is caught
   * per listener and shown on the console, and the loop moves on to the next listener.
   */
  private void notifyListeners(Consumer<RequestListener> requestListenerAction) {
    for (RequestListener listener : listeners) {
      try {
        requestListenerAction.accept(listener);
      }
      catch (Throwable t) {
        consoleLogger.showError("An error occured in a request listener", t);
      }
    }
  }

  /**
   * Despite its name, this also accepts the server request type that has no servlet API.
   */
  private boolean isServletRequest(Object request) {
    return request instanceof XrHttpServletRequest || request instanceof XrHttpServerRequest;
  }

  private boolean isServletRequestAndResponse(Object request, Object response) {
    return isServletRequest(request) && (response instanceof XrHttpServletResponse || response instanceof XrHttpServerResponse);
  }

  /**
   * The else branches cast without a check, relying on isServletRequestAndResponse having admitted
   * only the two known types of each kind.
   */
  private void clearInterceptors(XrHttpIntegrationRequest servletRequest, XrHttpIntegrationResponse servletResponse) {
    if (servletRequest instanceof XrHttpServletRequest) {
      ((XrHttpServletRequest) servletRequest).setXRebelInterceptor(null);
    } else {
      ((XrHttpServerRequest) servletRequest).setXRebelInterceptor(null);
    }
    if (servletResponse instanceof XrHttpServletResponse) {
      ((XrHttpServletResponse) servletResponse).setXRebelInterceptor(null);
    } else {
      ((XrHttpServerResponse) servletResponse).setXRebelInterceptor(null);
    }
  }

  /**
   * Injection setup runs first, so any interceptor it sets becomes the one the body-capture
   * interceptors are built around.
   */
  private void installInterceptors(XrServletContext servletContext, XrHttpIntegrationRequest servletRequest, XrHttpIntegrationResponse servletResponse) {
    injectionSetup.handleInjection(servletContext, servletRequest, servletResponse);

    // When body capture is off, injection setup is the only thing done here.
    if (configuration.requestBodyCaptureEnabled) {
      if (servletRequest instanceof XrHttpServletRequest) {
        // Servlet requests get a body-capturing interceptor that is given the request info
        // manager, the interceptor found now and the capture setting.
        HttpServletRequestInterceptor originalInterceptor = ((XrHttpServletRequest) servletRequest).getXRebelInterceptor();
        ((XrHttpServletRequest) servletRequest).setXRebelInterceptor(new HttpServletRequestBodyInterceptor(requestInfoManager, originalInterceptor, configuration.requestBodyCaptureSetting));
      } else {
        // Server requests get a plain interceptor built only around the one found now.
        HttpServerRequestInterceptor originalInterceptor = ((XrHttpServerRequest) servletRequest).getXRebelInterceptor();
        ((XrHttpServerRequest) servletRequest).setXRebelInterceptor(new HttpServerRequestInterceptor(originalInterceptor));
      }

      if (servletResponse instanceof XrHttpServletResponse) {
        // Servlet responses get an implementation that is given the request info manager, while
        // server responses below only receive the previous interceptor.
        HttpServletResponseInterceptor oldInterceptor = ((XrHttpServletResponse) servletResponse).getXRebelInterceptor();
        ((XrHttpServletResponse) servletResponse).setXRebelInterceptor(new HttpServletResponseInterceptorImpl(requestInfoManager, oldInterceptor));
      } else {
        HttpServerResponseInterceptor oldInterceptor = ((XrHttpServerResponse) servletResponse).getXRebelInterceptor();
        ((XrHttpServerResponse) servletResponse).setXRebelInterceptor(new HttpServerResponseInterceptor(oldInterceptor));
      }
    }
  }
}
