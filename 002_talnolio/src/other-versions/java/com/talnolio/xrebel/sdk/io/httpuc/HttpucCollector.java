/*
 * Tracks `HttpURLConnection` traffic by keeping one `HttpucRequest` per connection in a
 * synchronized weak-keyed map and reporting it to the shared `HttpCollector`. The expected order
 * is: `initWrapper` creates the request, `startRequest` registers a query for it, the header and
 * body interceptors fill in request and query data, and then either the response body completes or
 * `registerError` runs, and both of those drop the map entry. Any callback other than
 * `initWrapper` and `interceptResponseBody` throws `IllegalStateException` internally if
 * `initWrapper` has not run. Every public method catches its own exceptions and logs them, so the
 * instrumented caller never sees a failure; methods with a result fall back to null or the
 * original stream.
 */
package com.talnolio.xrebel.sdk.io.httpuc;

import com.talnolio.xrebel.HeaderReaderFactory;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.httpuc.HttpucBodyTracker;
import com.talnolio.xrebel.io.httpuc.HttpucRequest;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

@Singleton
public class HttpucCollector {

  private static final Logger log = LoggerFactory.getLogger("HTTPUC");

  /**
   * Set by the constructor, so code that does not use injection can reach the singleton through
   * `getInstance`.
   */
  private static HttpucCollector INSTANCE;

  public static HttpucCollector getInstance() {
    return INSTANCE;
  }

  private final HttpCollector collector;
  /**
   * Weak keys let a connection that is dropped before its body completes be collected along with
   * its request. The map is synchronized because several threads can hit it at once.
   */
  private final Map<HttpURLConnection, HttpucRequest> requestMap;

  @Inject
  public HttpucCollector(HttpCollector collector) {
    INSTANCE = this;
    this.collector = collector;
    requestMap = Collections.synchronizedMap(new WeakHashMap<HttpURLConnection, HttpucRequest>());
  }

  /**
   * Reuses an existing request, so repeated calls for one connection return the same UUID. Returns
   * null if creation fails.
   */
  public UUID initWrapper(HttpURLConnection connection) {
    try {
      HttpucRequest request = requestMap.get(connection);
      if (request == null) {
        request = new HttpucRequest(connection, collector.maxBodyLength);
        requestMap.put(connection, request);
      }
      return request.__xr__uuid();
    }
    catch (Exception e) {
      log.error("HttpucCollector.initWrapper failed", e);
      return null;
    }
  }

  public void startRequest(HttpURLConnection connection) {
    try {
      HttpucRequest request = getRequest(connection);
      if (request.getQuery() != null) {
        // the connection was already used: mark the old query as reused and track a new request
        request.getQuery().httpQueryInfo.reused = true;
        request.__xr__done();
        // The replacement request starts with fresh state, so data from the second exchange on
        // this connection is kept apart from the first.
        request = new HttpucRequest(connection, collector.maxBodyLength);
        requestMap.put(connection, request);
      }
      // The query is stored on the request so later header callbacks can fill it. Until this runs,
      // both header interceptors update only the request, not a query.
      HttpIOQuery query = collector.registerRequest(request);
      request.setQuery(query);
    }
    catch (Exception e) {
      log.error("HttpucCollector.startRequest failed", e);
    }
  }

  public InputStream createStreamWrapper(HttpURLConnection connection, InputStream in) {
    try {
      HttpucRequest request = getRequest(connection);
      // On failure the caller gets the unwrapped stream back, so reading still works without
      // tracking.
      return new InputStreamWrapper(in, request);
    }
    catch (Exception e) {
      log.error("HttpucCollector.createStreamWrapper failed", e);
      return in;
    }
  }

  public void interceptRequestHeaders(HttpURLConnection connection, Object headers) {
    try {
      HttpucRequest request = getRequest(connection);
      // `convertHeaders` yields null when the headers cannot be read, and that null is passed on
      // as is.
      request.__xr__setRequestHeaders(convertHeaders(headers));
      HttpIOQuery query = request.getQuery();
      if (query != null) {
        query.httpQueryInfo.requestHeaders = request.__xr__requestHeaders();
      }
    }
    catch (Exception e) {
      log.error("HttpucCollector.interceptRequestHeaders failed", e);
    }
  }

  public void interceptRequestBody(HttpURLConnection connection, byte[] b, int off, int len) {
    try {
      HttpucRequest request = getRequest(connection);
      request.getRequestBody().write(b, off, len);
    }
    catch (Exception e) {
      log.error("HttpucCollector.interceptRequestBody failed", e);
    }
  }

  public void interceptRequestBody(HttpURLConnection connection, byte[] b) {
    try {
      // A null array makes `b.length` throw, which is caught and logged here.
      interceptRequestBody(connection, b, 0, b.length);
    }
    catch (Exception e) {
      log.error("HttpucCollector.interceptRequestBody failed", e);
    }
  }

  public void interceptResponseHeaders(HttpURLConnection connection, Object headers) {
    try {
      HttpucRequest request = getRequest(connection);
      request.__xr__setResponseHeaders(convertHeaders(headers));
      HttpIOQuery query = request.getQuery();
      if (query != null) {
        query.httpQueryInfo.responseHeaders = request.__xr__responseHeaders();
        query.httpQueryInfo.responseCode = request.__xr__responseCode();
        query.httpQueryInfo.responseMessage = request.__xr__responseMessage();
        // The duration is read from the request's time when the response headers arrive, and
        // `addSubRequest` runs only if a query exists.
        query.duration = request.__xr__getTime().durationInNanos;
        collector.addSubRequest(query, request);
      }
    }
    catch (Exception e) {
      log.error("HttpucCollector.interceptResponseHeaders failed", e);
    }
  }

  public void interceptResponseBody(HttpURLConnection connection, byte[] b, int off, int len) {
    try {
      // Uses the non-throwing lookup because reads can continue after completion has removed the
      // entry; those reads only log a warning.
      HttpucRequest request = getRequestSilently(connection);
      if (request != null) {
        HttpucBodyTracker bodyTracker = request.getBodyTracker();
        bodyTracker.write(b, off, len);
        // Once the tracker reports completion, the request is finished and forgotten, so later
        // reads fall into the warning path.
        if (bodyTracker.isComplete()) {
          request.__xr__done();
          requestMap.remove(connection);
        }
      }
    }
    catch (Exception e) {
      log.error("HttpucCollector.interceptResponseBody failed", e);
    }
  }

  public void registerError(HttpURLConnection connection, IOException exception) {
    try {
      HttpucRequest request = getRequest(connection);
      // The query is null if `startRequest` never ran; it is passed to `onError` unchanged.
      // Removing the entry makes later callbacks on this connection fail lookup.
      collector.onError(request.getQuery(), request, exception);
      requestMap.remove(connection);
    }
    catch (Exception e) {
      log.error("HttpucCollector.registerError failed", e);
    }
  }

  /**
   * Callers rely on this exception being caught by their own try blocks.
   */
  private HttpucRequest getRequest(final HttpURLConnection connection) {
    HttpucRequest request = requestMap.get(connection);
    if (request == null) {
      throw new IllegalStateException("HttpURLConnection wrapper has not been initalized properly.");
    }
    return request;
  }

  private HttpucRequest getRequestSilently(final HttpURLConnection connection) {
    HttpucRequest request = requestMap.get(connection);
    if (request == null) {
      log.warn("Reading attempt from HttpURLConnection despite EOF");
    }
    return request;
  }

  private Pair[] convertHeaders(final Object headerMap) {
    try {
      // The reader is picked by the runtime class of the header object. A null `headerMap` throws
      // here and yields null.
      return HeaderReaderFactory.getReaderFactory(headerMap.getClass()).read(headerMap);
    }
    catch (Exception e) {
      log.error("Error reading HTTP headers", e);
      return null;
    }
  }

}
