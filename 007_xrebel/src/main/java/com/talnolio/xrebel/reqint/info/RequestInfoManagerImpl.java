/*
 * Tracks each incoming HTTP request as a RequestContext kept in CurrentSinks under
 * ContextType.HTTP, from wrapper creation to cleanup. rawRequest sorts a request into one of three
 * cases: URIs containing the marker string are only logged, URLs that urlFilter enables get a
 * context built from decoded wrapper fields, and all others are logged as ignored. beforeRequest
 * and requestFinally notify contextListeners around the work, and requestFinally captures details,
 * finishes the request and stops the sink. getCurrentRequest and getCurrentRequestContext read
 * whatever context is current, so they yield null outside a started request.
 */
package com.talnolio.xrebel.reqint.info;

import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.HttpHeaderUtils;
import com.talnolio.xrebel.DisabledWebappChecker;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.reqint.ServletRequestWrapper;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.net.URLDecoder;
import java.nio.CharBuffer;

@Singleton
public class RequestInfoManagerImpl implements RequestInfoManager, RequestListener {

  private static final Logger logger = LoggerFactory.getLogger("Requests");

  private final RebelConfiguration configuration;

  private final RequestFinisher requestFinisher;

  private final DataObfuscator uriEncoder;

  private final DisabledWebappChecker urlFilter;

  private final RequestContextListeners contextListeners;

  /**
   * Optional binding, so this field can stay null, which is why it is null-checked before use.
   */
  @Inject(optional = true)
  private RemoteEventService remoteEventService;

  @Inject
  public RequestInfoManagerImpl(RebelConfiguration configuration, DataObfuscator uriEncoder, RequestFinisher requestFinisher,
      DisabledWebappChecker urlFilter, RequestContextListeners contextListeners) {
    this.configuration = configuration;
    this.requestFinisher = requestFinisher;
    this.uriEncoder = uriEncoder;
    this.urlFilter = urlFilter;
    this.contextListeners = contextListeners;
  }

  @Override
  public void rawRequest(XrServletContext servletContext, XrHttpIntegrationRequest request, XrHttpIntegrationResponse response) {
        // A fresh Throwable is logged only for its stack trace, showing the caller that created
        // the wrapper.
        if (configuration.logWrapperCreation) {
          logger.info("ServletRequestWrapper was created here", new Throwable());
        }
    logger.trace("Request: " + request + "; Response: " + response);
    ServletRequestWrapper wrapper = new ServletRequestWrapper(request);
    String requestURI = wrapper.getRequestURI();
    // Requests carrying the marker anywhere in the URI never get a context, so later hooks find no
    // current request for them.
    if (isXRebelRequest(requestURI)) {
      logger.debug("XRebel Request: " + uriEncoder.obfuscateUrl(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62") + ", User-Agent: " + getUserAgent(request));
    } else if (urlFilter.isEnabled(servletContext, wrapper.getRequestURL().toString())) {
      // collectRequestDetails and the raw request are stored in the context so that requestFinally
      // can read parameters and headers later.
      RequestContext rc = RequestContext
              .createHttpRequestContext(wrapper.getMethod(), decodeRequestUri(requestURI, wrapper), decodeRequestUri(wrapper.getContextPath(), wrapper),
                      wrapper.getRemoteAddr(), wrapper.getLocalPort(), wrapper.getHeader("User-Agent"),
                      wrapper.getContentType(), wrapper.getContentLength(),
                      configuration.collectRequestDetails, request);

      logger.debug("Normal Request #" + rc.contextId + ": " + uriEncoder.obfuscateUrl(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62") + ", User-Agent: " + getUserAgent(request));
      startRequestContext(rc);
      // Only responses of type XrHttpServletResponse are announced to the remote service.
      if (remoteEventService != null && response instanceof XrHttpServletResponse) {
        remoteEventService.onRequestStart(rc, request, response);
      }
    }
    else {
      logger.debug("Ignored Request: " + uriEncoder.obfuscateUrl(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62") + ", User-Agent: " + getUserAgent(request));
    }
  }

  @Override
  public void beforeRequest(XrServletContext servletContext, XrHttpIntegrationRequest request, RootMethodInfo info) {
    // The context argument is null, so listeners receive only the root method info here.
    contextListeners.onContextStarted(null, info);
  }

  @Override
  public void requestFinally() {
    RequestContext rc = getCurrentRequestContext();
    // r is null when no context is current or its requestData is not HttpRequestData.
    HttpRequestData r = getCurrentRequest(HttpRequestData.class);
    if (rc != null) {
      contextListeners.onContextStopped(rc);
      logger.debug("Finishing up with Request #" + rc.contextId);
      // Capture must come before r.request is cleared, because captureRequestData returns early
      // when that reference is null.
      if (configuration.collectRequestDetails) {
        captureRequestData(r);
      }
      if (r != null) {
        // The finished HttpRequestData no longer references the raw request object after this.
        r.request = null;
      }
      requestFinisher.finishRequest(rc);
      CurrentSinks.stop(rc);
    }
  }

  @Override
  public <E extends RequestData> E getCurrentRequest(Class<E> requestType) {
    RequestContext rc = getCurrentRequestContext();
    logger.trace("getCurrentRequest() called, found #{}", rc != null ? rc.contextId : "none");
    if (rc == null) {
      return null;
    }
    // Checking with isInstance makes a mismatched type return null rather than throw
    // ClassCastException.
    if (requestType.isInstance(rc.requestData)) {
      //noinspection unchecked
      return (E) rc.requestData;
    }
    return null;
  }

  private String getUserAgent(Object request) {
    // Non-servlet requests yield an empty string, but a servlet request without the header can
    // still give null.
    if (request instanceof XrHttpServletRequest) {
      XrHttpServletRequest req = (XrHttpServletRequest) request;
      return req.getHeader("User-Agent");
    }
    return "";
  }

  private boolean isXRebelRequest(String uri) {
    return uri.contains("a65f4bf22bdd793dca6963ffe7fa0c62");
  }

  public RequestContext getCurrentRequestContext() {
    CollectorContext context = CurrentSinks.get(ContextType.HTTP);
    if (context instanceof RequestContext) {
      return (RequestContext) context;
    } else {
      return null;
    }
  }

  private void startRequestContext(final RequestContext rc) {
    // The supplier hands back the same rc on every call.
    CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return rc;
      }
    });
  }

  private void captureRequestData(HttpRequestData request) {
    if (request == null || request.request == null) {
      return;
    }

    ServletRequestWrapper wrapper = new ServletRequestWrapper(request.request);
    request.parameters = wrapper.getParameters();
    request.requestHeaders = wrapper.getHeaders();
    request.encoding = (wrapper.getCharacterEncoding());

    // Binary bodies are not read; a positive length gets placeholder text built from the size,
    // while zero or a negative length such as -1 leaves the buffer null.
    if (!HttpHeaderUtils.isTextContentType(request.requestContentType)) {
      int sz = request.requestContentLength;
      logger.info("Incoming binary content type: {} length: {}", request.requestContentType, sz);
      request.inputBodyBuffer = sz > 0 ? CharBuffer.wrap(ContentConverterUtils.binaryToString(sz)) : null;
    }
  }

  private String decodeRequestUri(String requestUri, ServletRequestWrapper wrapper) {
    try {
      // For example, "/a%20b+c" decodes to "/a b c"; a null or unknown encoding throws and falls
      // back to UTF-8, and malformed input like "%zz" fails both times and is returned raw.
      return URLDecoder.decode(requestUri, wrapper.getCharacterEncoding());
    } catch (Exception e) {
      return decodeUriUtf8(requestUri);
    }
  }

  private String decodeUriUtf8(String requestUri) {
    try {
      return URLDecoder.decode(requestUri, "UTF-8");
    } catch (Exception e) {
      return requestUri;
    }
  }

}
