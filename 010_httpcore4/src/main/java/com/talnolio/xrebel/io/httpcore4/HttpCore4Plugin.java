/*
 * Tracks outgoing Apache HttpCore 4 requests and reports them to a collector. beforeSendRequest
 * wraps each request in an HttpCore4Request stored in reqMap, keyed by the request. Later
 * callbacks find that wrapper through findRequest, which also accepts an HttpRequestWrapper around
 * the registered request. beforeReceiveResponse lets the first accepting handler claim the
 * request; otherwise it registers an IO query with the collector, and the response callbacks copy
 * status and headers into that query. requestDone runs through the wrapper's __xr__done, or
 * directly for HEAD; it flushes captured bodies, passes the request to an accepting handler or
 * finishes it in the collector, and drops it from reqMap.
 */
package com.talnolio.xrebel.io.httpcore4;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Module;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.ObjectUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.protocol.HttpContext;

public class HttpCore4Plugin implements DependentModule<HttpCore4CoreModule>, HttpCore4Module {

  private static final Logger log = LoggerFactory.getLogger("Apache HttpCore"); 

  /**
   * Synchronized so callbacks on different threads can share the map. Weak keys let an entry
   * vanish once the HTTP request itself is unreachable, even if requestDone never runs.
   */
  private final Map<HttpRequest, HttpCore4Request> reqMap = Collections.synchronizedMap(new WeakHashMap<HttpRequest, HttpCore4Request>());
  private HttpCollector collector;
  /**
   * Stays empty until initialize copies the core module's set, so the handler loops do nothing
   * before then.
   */
  private Set<HttpCore4Handler> handlers = Collections.emptySet();
  private WebServiceCallListener callListener;
  private int maxBodyLength;

  public HttpCore4Plugin() {
    super();
  }

  /**
   * Copies the shared collector, handlers, listener and body limit from the core module. collector
   * must be set before any request reaches registerRequest or requestDone.
   */
  public void initialize(HttpCore4CoreModule instance) {
    this.collector = instance.collector;
    this.handlers = instance.handlers;
    this.callListener = instance.callListener;
    this.maxBodyLength = instance.maxBodyLength;
  }
  
    public void beforeSendRequest(Object req, Object httpContext){
        // A request that is already pending keeps its first wrapper, so a repeat call, such as the
        // one from onError, does not replace the wrapper or its query id.
        if (this.reqMap.containsKey(req))
            return;

        HttpRequest httpReq = (HttpRequest) req;

        URL url = getUrl(httpReq, httpContext);
        UUID queryId = UUIDProvider.generate();
        HttpCore4Request wrapper = new HttpCore4Request(this, httpReq, url, queryId, this.maxBodyLength);    //generate and before call

        if (this.callListener != null)
            this.callListener.beforeCall(wrapper, queryId);

        this.reqMap.put(httpReq, wrapper);
        logRequest("Registered {} as pending", req);
    }

    public void logRequest(String logMessage, Object req){
        if (log.isTraceEnabled())
            log.trace(logMessage, ObjectUtils.identityToString(req));
    }

  private URL getUrl(HttpRequest req, Object httpContext) {
    String uri = req.getRequestLine().getUri();
    if (uri.startsWith("http://") || uri.startsWith("https://"))
      return toURL(uri);
    return toURL(getHost(req, httpContext) + uri);
  }

  /**
   * Resolves the host from the second callback argument: the target-host attribute of a context,
   * an HttpHost directly, or, with no argument, the host in the request's own URI. A null result
   * concatenates as "null" in getUrl, which has no protocol, so toURL falls back to the
   * placeholder.
   */
  private String getHost(HttpRequest request ,Object obj) {
    if (obj instanceof HttpContext) {
      HttpContext ctx = (HttpContext) obj;
      Object host = ctx.getAttribute("http.target_host");
      return host != null ? host.toString() : null;
    }
    if (obj instanceof HttpHost) {
      HttpHost host = (HttpHost) obj;
      return host.toURI();
    }
    if (obj == null && request instanceof HttpUriRequest) {
      HttpUriRequest req = (HttpUriRequest) request;
      HttpHost host = URIUtils.extractHost(req.getURI());
      return host != null ? host.toURI() : null;
    }
    return "http://unknown-host-sorry";
  }

  /**
   * Does not throw: a malformed URI is replaced by the placeholder host URL, so callers still get
   * a URL.
   */
  private URL toURL(String uri) {
    try {
      return new URL(uri);
    } catch (MalformedURLException e1) {
      try {
        return new URL("http://unknown-host-sorry");
      } catch (MalformedURLException e2) {
        return null;
      }
    }
  }

  public HttpCore4Request findRequest(Object req) {
    HttpCore4Request answer = this.reqMap.get(req);
    // The client may pass a wrapper around the request that was registered, so the lookup retries
    // with the wrapped original.
    if(answer == null && req instanceof HttpRequestWrapper){
        HttpRequestWrapper reqWrapper = (HttpRequestWrapper) req;
        answer = this.reqMap.get(reqWrapper.getOriginal());
    }
    if(answer == null){
      logRequest("No pending request found for {}", req);
    }
    return answer;
  }

  public void afterSendRequest(Object req, Object resp, Object context) {
    HttpRequest httpReq = (HttpRequest) req;
    HttpResponse httpResp = (HttpResponse) resp;
    HttpCore4Request impl = this.findRequest(httpReq);

    // Requests never seen by beforeSendRequest are ignored.
    if (impl == null) return;
    if (httpResp != null) updateQueryInfo(impl, httpResp);
  }

  public void beforeReceiveResponse(Object httpRequest) {
    HttpCore4Request request = this.findRequest(httpRequest);
    if (request == null)
      return;
    // The first handler that accepts takes over, and no collector query is registered. A handler
    // that throws is logged and the next one is tried; if none accepts, the request is registered.
    for (HttpCore4Handler handler : this.handlers) {
      try {
        if (!handler.accepts(request))
          continue;
        return;
      } catch (Exception e) {
        log.warn("handler " + handler + " threw an exception", e);
      }
    }
    this.registerRequest(request);
  }

  public void registerRequest(HttpCore4Request request) {
    if (request == null) {
      log.info("Cannot register null request");
      return;
    }
    // The returned query is stored on the wrapper, and updateQueryInfo, afterReceiveResponse and
    // requestDone read it from there.
    HttpIOQuery ioQuery = this.collector.registerRequest(request);
    request.__xr__setIoQuery(ioQuery);
  }

  public void afterReceiveResponse(Object httpRequest, Object httpResponse) {
    HttpRequest req = (HttpRequest) httpRequest;
    HttpResponse resp = (HttpResponse) httpResponse;

    HttpCore4Request impl = this.findRequest(req);
    if (impl == null) {
      return;
    }
    if (resp != null) {
      updateQueryInfo(impl, resp);
    }

    // Only requests registered in beforeReceiveResponse carry a query, so requests taken by a
    // handler skip this step.
    if(impl.__xr__getIoQuery() != null){
      this.collector.addSubRequest(impl.__xr__getIoQuery(), impl);
    }

    if ("HEAD".equalsIgnoreCase(impl.getMethod())) {
      requestDone(impl);	// HEAD responses carry no body to wait for
    }
  }
  
  public void onError(Object httpRequest, Object context, IOException e1) {
    // there may be no beforeReceiveResponse event 
    this.beforeSendRequest(httpRequest, context);
    this.beforeReceiveResponse(httpRequest);
    HttpCore4Request req = this.findRequest(httpRequest);
    // The error is recorded with a zero-length time measurement taken now. afterReceiveResponse is
    // then called with a null response, so no response fields are copied.
    this.collector.setErrorResponse(req.__xr__getIoQuery(), e1, new TimeMeasurement(System.currentTimeMillis(), System.nanoTime(), 0L));
    this.afterReceiveResponse(httpRequest, null);
  }

  private void updateQueryInfo(HttpCore4Request req, HttpResponse resp) {
    req.setResponseLine(resp.getStatusLine());
    req.setResponseHeaders(resp.getAllHeaders());
    HttpIOQuery ioQuery = req.__xr__getIoQuery();
    // Query fields are refreshed only after registration; before that, only the wrapper holds the
    // status and headers.
    if (ioQuery != null) {
      ioQuery.duration = req.__xr__getTime().durationInNanos; 
      this.collector.updateQueryRequestInfo(ioQuery, req);
      ioQuery.httpQueryInfo.responseHeaders = req.__xr__responseHeaders();
      ioQuery.httpQueryInfo.responseCode = req.__xr__responseCode();
      ioQuery.httpQueryInfo.responseMessage = req.__xr__responseMessage();
    }
  }

  public XrIoHttpRequest getWrapper(Object request) {
    return this.findRequest(request);
  }

  public void requestDone(HttpCore4Request req) {
    if(req == null) {
      log.info("requestDone called with null request");
      return;
    }
    
    this.logRequest("requestDone {}", req);

    // Buffers are flushed first so that handlers and the collector see the captured bodies and
    // their totals.
    req.flushRequestBuffer();
    req.flushResponseBuffer();

    // The finally block removes the map entry on every path, including when a handler takes the
    // request and returns early, or when the collector throws.
    try{
        for (HttpCore4Handler handler : this.handlers) {
            try {
                if (!handler.accepts(req))
                    continue;
                handler.handle(req);
                return;
            } catch (Exception e) {
                log.warn("handler " + handler + " threw an exception", e);
            }
        }

        this.collector.finishRequest(req.__xr__getIoQuery(), req);
    }finally{
        // The weak reference may already be cleared, and the weak map then drops the entry by
        // itself.
        HttpRequest underlyingRequest = req.underlying.get();
        if(underlyingRequest != null)
          this.reqMap.remove(underlyingRequest);
    }

  }

}
