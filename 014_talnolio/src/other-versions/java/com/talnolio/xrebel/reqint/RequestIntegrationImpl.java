/*
 * Connects container request handling to the registered request listeners and to the interceptors
 * placed on each request and response. For a raw request, fireRawRequest first checks that both
 * objects are one of the supported servlet or server types. It then clears any interceptor left
 * from earlier use and notifies every listener. After that, either the internal handler answers
 * the request, which ends it at once through fireRequestFinally, or injection is set up and the
 * interceptors are wrapped. fireBeforeRequest and fireRequestFinally only notify listeners, and a
 * failing listener is reported to the console without stopping the others.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.reqint.sdk.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.reqint.sdk.HttpServletResponseInterceptorImpl;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.util.Consumer;
import com.talnolio.xrebel.util.MiscUtil;

import java.util.Collections;
import java.util.Set;

@Singleton
public class RequestIntegrationImpl implements RequestIntegration {
  private static final Logger log = LoggerFactory.getLogger("XRebel");
  private static final ConsoleLogger consoleLogger = ConsoleLoggerImpl.getInstance();

  private final RebelConfiguration configuration;
  private final RequestInfoManager requestInfoManager;
  private final InjectionSetup injectionSetup;
  private final InternalRequestHandler internalRequestHandler;
  private final Set<RequestListener> requestListeners;

  @Inject
  public RequestIntegrationImpl(RebelConfiguration configuration, RequestInfoManager requestInfoManager,
                                InjectionSetup injectionSetup, Set<RequestListener> listeners,
                                InternalRequestHandler internalRequestHandler) {
    this.configuration = configuration;
    this.requestInfoManager = requestInfoManager;
    this.injectionSetup = injectionSetup;
    this.internalRequestHandler = internalRequestHandler;
    // A null listener set is replaced by an empty one, so notifyListeners never has to check for
    // null.
    requestListeners = listeners != null ? listeners : Collections.<RequestListener>emptySet();
  }

  /**
   * Notifies the listeners of a raw request/response, lets the internal request handler try to
   * handle it and otherwise sets up the injection and the interceptors.
   *
   * @param context {@link XrServletContext} associated with this request
   * @param request the request that is being handled
   * @param response the response that is being handled
   * @return true if no servlet handling is supposed to be made
   */
  @Override
  public boolean fireRawRequest(final XrServletContext context, final Object request, final Object response) {
    // Objects of other types are left untouched, and returning false tells the caller to carry on
    // with normal servlet handling.
    if (!isRequestAndResponse(request, response)) {
      return false;
    }

    // These casts rely on the type check above.
    final XrHttpIntegrationRequest xrRequest = (XrHttpIntegrationRequest) request;
    final XrHttpIntegrationResponse xrResponse = (XrHttpIntegrationResponse) response;

    // Interceptors are reset first, so the getXRebelInterceptor calls in injectInterceptors see
    // only what was set during this call, not a leftover from an earlier pass over the same
    // objects.
    clearInterceptors(xrRequest, xrResponse);

    // Listeners see the raw request before the internal handler runs, whether or not that handler
    // takes it.
    notifyListeners(new Consumer<RequestListener>() {
      @Override public void accept(RequestListener listener) {
        listener.rawRequest(context, xrRequest, xrResponse);
      }
    });

    // The handler is optional. When it handles the request, the request is finished right here:
    // listeners get requestFinally, no interceptors are installed, and true tells the caller to
    // skip servlet handling.
    if (internalRequestHandler != null && internalRequestHandler.handle(context, xrRequest, xrResponse)) {
      fireRequestFinally(context);
      return true;
    } else {
      injectInterceptors(context, xrRequest, xrResponse);
    }

    return false;
  }

  /**
   * Notifies that a request is about to be served.
   *
   * @param context {@link XrServletContext} associated with this request
   * @param request the request that is being handled
   */
  @Override
  public void fireBeforeRequest(final XrServletContext context, final Object request, final RootMethodInfo rootMethodInfo) {
    // Unlike fireRawRequest, only the request type is checked here, since no response is passed.
    if (!isRequest(request)) {
      return;
    }

    notifyListeners(new Consumer<RequestListener>() {
      @Override public void accept(RequestListener listener) {
        listener.beforeRequest(context, (XrHttpIntegrationRequest) request, rootMethodInfo);
      }
    });

    // The guard avoids building the trace message, which includes the listener count, when trace
    // logging is off.
    if (log.isTraceEnabled()) {
      log.trace("Before request listeners done, on " + MiscUtil.identityToString(context) + " global = " + requestListeners.size());
    }
  }

  /**
   * Notifies that a request has been served.
   *
   * @param context {@link XrServletContext} associated with this request.
   */
  @Override
  public void fireRequestFinally(final XrServletContext context) {
    // There is no type check here, so listeners are notified for any context, including the
    // internal-handler path of fireRawRequest.
    notifyListeners(new Consumer<RequestListener>() {
      @Override public void accept(RequestListener listener) {
        listener.requestFinally();
      }
    });

    if (log.isTraceEnabled()) {
      log.trace("Request finally listeners done, on " + MiscUtil.identityToString(context) + " global = " + requestListeners.size());
    }
  }

  /**
   * Each listener runs inside its own try block that catches Throwable. A listener that fails,
   * even with an Error, is shown on the console, and the loop moves on to the next one in the
   * set's iteration order.
   */
  private void notifyListeners(Consumer<RequestListener> consumer) {
    for (RequestListener listener : requestListeners) {
      try {
        consumer.accept(listener);
      } catch (Throwable e) {
        consoleLogger.showError("An error occured in a request listener", e);
      }
    }
  }

  private boolean isRequest(Object object) {
    // Servlet and server requests are the two accepted kinds. Anything else, null included, fails
    // both instanceof tests.
    return object instanceof XrHttpServletRequest || object instanceof XrHttpServerRequest;
  }

  private boolean isRequestAndResponse(Object request, Object response) {
    return isRequest(request) && (response instanceof XrHttpServletResponse || response instanceof XrHttpServerResponse);
  }

  private void clearInterceptors(XrHttpIntegrationRequest request, XrHttpIntegrationResponse response) {
    // Request and response are cleared independently, because the check above allows a servlet
    // request to be paired with a server response.
    if (request instanceof XrHttpServletRequest) {
      ((XrHttpServletRequest) request).setXRebelInterceptor(null);
    } else if (request instanceof XrHttpServerRequest) {
      ((XrHttpServerRequest) request).setXRebelInterceptor(null);
    }

    if (response instanceof XrHttpServletResponse) {
      ((XrHttpServletResponse) response).setXRebelInterceptor(null);
    } else if (response instanceof XrHttpServerResponse) {
      ((XrHttpServerResponse) response).setXRebelInterceptor(null);
    }
  }

  private void injectInterceptors(XrServletContext context, XrHttpIntegrationRequest request, XrHttpIntegrationResponse response) {
    // Injection setup runs before the current interceptors are read, so any interceptor it sets is
    // the one handed into the new interceptors below.
    injectionSetup.handleInjection(context, request, response);

    // With request interception off, only the injection setup runs and the interceptors stay as
    // they are.
    if (configuration.requestInterceptionEnabled) {
      if (request instanceof XrHttpServletRequest) {
        // The current interceptor, possibly null, is handed to the new body interceptor, together
        // with the request info manager and the configured body size limit. The body interceptor
        // then replaces it on the request.
        HttpServletRequestInterceptor xRebelInterceptor = ((XrHttpServletRequest) request).getXRebelInterceptor();
        ((XrHttpServletRequest) request).setXRebelInterceptor(
          new HttpServletRequestBodyInterceptor(requestInfoManager, xRebelInterceptor, configuration.requestBodyLimit));
      } else if (request instanceof XrHttpServerRequest) {
        // Server requests get a wrapper built only from the current interceptor, with no request
        // info manager and no body limit.
        HttpServerRequestInterceptor xRebelInterceptor = ((XrHttpServerRequest) request).getXRebelInterceptor();
        ((XrHttpServerRequest) request).setXRebelInterceptor(new HttpServerRequestInterceptor(xRebelInterceptor));
      }

      if (response instanceof XrHttpServletResponse) {
        // Servlet responses get an interceptor that also receives the request info manager, while
        // server responses are wrapped with the current interceptor alone.
        HttpServletResponseInterceptor xRebelInterceptor = ((XrHttpServletResponse) response).getXRebelInterceptor();
        ((XrHttpServletResponse) response).setXRebelInterceptor(
          new HttpServletResponseInterceptorImpl(requestInfoManager, xRebelInterceptor));
      } else if (response instanceof XrHttpServerResponse) {
        HttpServerResponseInterceptor xRebelInterceptor = ((XrHttpServerResponse) response).getXRebelInterceptor();
        ((XrHttpServerResponse) response).setXRebelInterceptor(
          new HttpServerResponseInterceptor(xRebelInterceptor));
      }
    }
  }
}
