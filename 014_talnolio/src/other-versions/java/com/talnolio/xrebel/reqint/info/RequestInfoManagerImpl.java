/*
 * Tracks the life of each HTTP request. rawRequest classifies the incoming URL and, for matched
 * and unfiltered requests, binds a new RequestContext as the current HTTP sink and notifies the
 * remote event service. beforeRequest and requestFinally look that context up again through
 * CurrentSinks to signal start and stop to the context listeners. The finish step optionally
 * copies request details into the request data, clears its request reference, stops the sink and
 * hands the context to the RequestFinisher. getCurrentRequest gives typed access to the bound
 * context's request data.
 */
package com.talnolio.xrebel.reqint.info;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.RequestMatcher;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.reqint.ServletRequestWrapper;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.LogObfuscator;

import java.net.URLDecoder;
import java.nio.CharBuffer;

@Singleton
public class RequestInfoManagerImpl implements RequestInfoManager, RequestListener {

  private static final Logger logger = LoggerFactory.getLogger("Requests");

  private final RebelConfiguration configuration;
  private final LogObfuscator logObfuscator;

  private final RequestMatcher urlMatcher;
  private final RequestContextListeners listeners;
  private final RequestContextFilter contextFilter;
  private final RequestFinisher requestFinisher;
  private final RemoteEventService remoteEventService;

  @Inject
  public RequestInfoManagerImpl(RebelConfiguration configuration, LogObfuscator logObfuscator,
      RequestFinisher requestFinisher, RequestMatcher urlMatcher, RequestContextListeners listeners,
      RequestContextFilter contextFilter, Optional<RemoteEventService> remoteEventServices) {

    this.configuration = configuration;
    this.requestFinisher = requestFinisher;
    this.logObfuscator = logObfuscator;
    this.urlMatcher = urlMatcher;
    this.listeners = listeners;
    this.contextFilter = contextFilter;
    this.remoteEventService = remoteEventServices.b_2();
  }

  @Override
  public void rawRequest(XrServletContext context, XrHttpIntegrationRequest request, XrHttpIntegrationResponse response) {
    // Logging a new Throwable records the stack of the code that created the wrapper.
    if (configuration.logRequestWrapperCreation) {
      logger.info("ServletRequestWrapper was created here", new Throwable());
    }
    logger.trace("Request: " + request + "; Response: " + response);
    ServletRequestWrapper wrapper = new ServletRequestWrapper(request);
    String requestPath = wrapper.getRequestURI();
    if (isRebelRequest(requestPath)) {
      logger.debug("XRebel Request: " + logObfuscator.handleURL(requestPath, "a65f4bf22bdd793dca6963ffe7fa0c62") + ", User-Agent: " + getUserAgent(request));
    } else if (urlMatcher.matches(context, wrapper.getRequestURL().toString())) {
      // Path and context path are stored decoded, and the raw request object is passed along with
      // the capture flag.
      RequestContext rctx = RequestContext.createHttpRequestContext(wrapper.getMethod(),
          decodeUrl(requestPath, wrapper), decodeUrl(wrapper.getContextPath(), wrapper),
          wrapper.getRemoteAddr(), wrapper.getLocalPort(), wrapper.getHeader("User-Agent"),
          wrapper.getContentType(), wrapper.getContentLength(), configuration.captureRequestDetails, request);

      // A context refused by the filter is created but never bound, so later lifecycle calls find
      // no context for this request.
      if (contextFilter.shouldStartContext(rctx)) {
        logger.debug("Normal Request #" + rctx.contextId + ": " + logObfuscator.handleURL(requestPath, "a65f4bf22bdd793dca6963ffe7fa0c62")
            + ", User-Agent: " + getUserAgent(request));
        // Binding has to happen before beforeRequest and requestFinally, which act only on a bound
        // context.
        bindContext(rctx);
        // The remote service may be absent, and it is also skipped when no response object was
        // supplied.
        if (remoteEventService != null && response != null) {
          remoteEventService.onRequest(rctx, request, response);
        }
      } else {
        logger.debug("Filtered Request #" + rctx.contextId + ": " + logObfuscator.handleURL(requestPath, "a65f4bf22bdd793dca6963ffe7fa0c62")
            + ", User-Agent: " + getUserAgent(request));
      }
    } else {
      logger.debug("Ignored Request: " + logObfuscator.handleURL(requestPath, "a65f4bf22bdd793dca6963ffe7fa0c62") + ", User-Agent: " + getUserAgent(request));
    }
  }

  @Override
  public void beforeRequest(XrServletContext context, XrHttpIntegrationRequest request, RootMethodInfo info) {
    RequestContext ctx = getCurrentRequestContext();
    if (ctx != null) {
      listeners.onContextStarted(ctx, info);
    }
  }

  @Override
  public void requestFinally() {
    RequestContext ctx = getCurrentRequestContext();
    HttpRequestData requestData = getCurrentRequest(HttpRequestData.class);
    if (ctx != null) {
      listeners.onContextStopped(ctx);
      logger.debug("Finishing up with Request #" + ctx.contextId);

      // Details are copied while requestData still references the request; the reference is then
      // cleared so the finished data no longer holds it.
      if (configuration.captureRequestDetails) {
        copyRequestData(requestData);
      }
      if (requestData != null) {
        requestData.request = null;
      }
      CurrentSinks.stop(ctx);
      requestFinisher.finishRequest(ctx);
    }
  }

  @Override
  public <E extends RequestData> E getCurrentRequest(Class<E> clazz) {
    RequestContext ctx = getCurrentRequestContext();
    logger.trace("getCurrentRequest() called, found #{}", ctx != null ? ctx.contextId : "none");
    if (ctx == null) return null;
    // isInstance makes the unchecked cast hold; a context carrying another data type yields null,
    // as does having no context.
    if (clazz.isInstance(ctx.requestData)) {
      return (E) ctx.requestData;
    }
    return null;
  }

  private String getUserAgent(Object request) {
    if (request instanceof XrHttpServletRequest) {
      return ((XrHttpServletRequest) request).getHeader("User-Agent");
    } else {
      // Requests of other types report an empty agent string.
      return "";
    }
  }

  private boolean isRebelRequest(String path) {
    return path.contains("a65f4bf22bdd793dca6963ffe7fa0c62");
  }

  public RequestContext getCurrentRequestContext() {
    CollectorContext context = CurrentSinks.get(ContextType.HTTP);
    return (context instanceof RequestContext) ? (RequestContext) context : null;
  }

  private void bindContext(final RequestContext context) {
    // The supplier returns the same already-built context on every call.
    CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return context;
      }
    });
  }

  private void copyRequestData(HttpRequestData requestData) {
    // Nothing to copy without data or a retained request, which is the case once requestFinally
    // has cleared it.
    if (requestData == null || requestData.request == null) return;
    ServletRequestWrapper wrapper = new ServletRequestWrapper(requestData.request);
    requestData.parameters = wrapper.getParameters();
    requestData.requestHeaders = wrapper.getHeaders();
    requestData.encoding = wrapper.getCharacterEncoding();
    // Non-text bodies are not read; the buffer is built by binaryToString from the declared length
    // alone and is null when that length is zero or negative.
    if (!ContentConverterUtils.isTextType(requestData.requestContentType)) {
      int len = requestData.requestContentLength;
      logger.info("Incoming binary content type: {} length: {}", requestData.requestContentType, len);
      requestData.inputBodyBuffer = len > 0 ? CharBuffer.wrap(ContentConverterUtils.binaryToString(len)) : null;
    }
  }

  /**
   * Decodes with the request's encoding. If that throws, for example on an unsupported encoding or
   * a malformed escape, UTF-8 is tried, and if that fails too the raw path is kept. For example,
   * /a%20b becomes /a b, while /100% fails both and comes back unchanged.
   */
  private String decodeUrl(String path, ServletRequestWrapper request) {
    try {
      return URLDecoder.decode(path, request.getCharacterEncoding());
    } catch (Exception e) {
    }
    return decodeUrlUtf8(path);
  }

  private String decodeUrlUtf8(String path) {
    try {
      return URLDecoder.decode(path, "UTF-8");
    } catch (Exception e) {
    }
    return path;
  }
}
