/*
 * Follows each HttpURLConnection through one request/response exchange and reports it to the
 * shared HttpCollector. A synchronized weak map links each connection to its HttpucRequest. The
 * expected order is initWrapper, startRequest, the header and body intercepts, then finishRequest,
 * registerError or a complete response body, any of which drops the entry. Every public method
 * catches Exception and logs it, so a tracking failure does not break the connection in use. A
 * missing entry makes getRequest throw, which that catch turns into a log line.
 */
package com.talnolio.xrebel.sdk.io.httpuc;

import com.talnolio.xrebel.PairArrayReader;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.httpuc.HttpucRequest;
import com.talnolio.xrebel.io.httpuc.BodyBuffer;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.HttpQueryBuilder;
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

  private final HttpCollector collector;
  private final Map<HttpURLConnection, HttpucRequest> requestMap;
  private final HttpQueryBuilder httpQueryBuilder;

  @Inject
  public HttpucCollector(HttpCollector collector, HttpQueryBuilder httpQueryBuilder) {
    this.collector = collector;
    this.httpQueryBuilder = httpQueryBuilder;
    // Weak keys let a connection that the application drops be collected even if its exchange
    // never finished; the synchronized wrapper lets several threads touch the map.
    this.requestMap = Collections.synchronizedMap(new WeakHashMap<HttpURLConnection, HttpucRequest>());
  }

  /**
   * Creates the tracking entry only if absent, so repeated calls return the same UUID; returns
   * null only when creating the entry fails.
   */
  public UUID initWrapper(HttpURLConnection conn) {
    try {
      HttpucRequest request = requestMap.get(conn);
      if (request == null) {
        request = new HttpucRequest(conn, collector.maxBodyLength);
        requestMap.put(conn, request);
      }
      return request.__xr__uuid();
    } catch (Exception e) {
      log.error("HttpucCollector.initWrapper failed", e);
    }
    return null;
  }

  public void startRequest(HttpURLConnection conn) {
    try {
      // A connection that skipped initWrapper still gets an entry here, so the request is tracked.
      if (!requestMap.containsKey(conn)) {
        log.warn("HttpURLConnection wrapper was not initialized properly. E2E integration will not work for " + conn.toString());
        initWrapper(conn);
      }

      HttpucRequest request = getRequest(conn);
      // An existing query means this connection already made a request: the old one is marked
      // reused and finished, and a fresh HttpucRequest replaces it so each exchange is reported
      // separately.
      if (request.getIoQuery() != null) {
        // user reuses the connection
        request.getIoQuery().httpQueryInfo.reused = true;
        request.__xr__done();

        request = new HttpucRequest(conn, collector.maxBodyLength);
        requestMap.put(conn, request);
      }

      // The query is only set here, so header intercepts that arrive before startRequest find no
      // query and only log.
      request.setIoQuery(collector.registerRequest(request));
    } catch (Exception e) {
      log.error("HttpucCollector.startRequest failed\n Requests: " + createRequestListing(conn), e);
    }
  }

  public InputStream createStreamWrapper(HttpURLConnection conn, InputStream originalStream) {
    try {
      HttpucRequest request = getRequest(conn);
      // If no entry exists, getRequest throws, and the original stream is returned unwrapped.
      return new InputStreamWrapper(originalStream, request);
    } catch (Exception ex) {
      log.error("HttpucCollector.createStreamWrapper failed", ex);
    }
    return originalStream;
  }

  public void interceptRequestHeaders(HttpURLConnection conn, Object headerContainer) {
    try {
      HttpucRequest request = getRequest(conn);
      // convertHeaders returns null on a read failure, so the stored headers may be null.
      request.__xr__setRequestHeaders(convertHeaders(headerContainer));
      HttpIOQuery query = request.getIoQuery();
      if (query != null) {
        query.httpQueryInfo.requestHeaders = request.__xr__requestHeaders();
        log.debug("HttpucCollector: Setting request headers, size={}", request.__xr__requestHeaders().length);
      } else {
        log.warn("HttpucCollector: can't set headers, query is not available");
      }
    } catch (Exception e) {
      log.error("HttpucCollector.interceptRequestHeaders failed", e);
    }
  }

  public void interceptRequestBody(HttpURLConnection conn, byte[] buf, int off, int len) {
    try {
      HttpucRequest request = getRequest(conn);
      request.getRequestBuffer().append(buf, off, len);
    } catch (Exception e) {
      log.error("HttpucCollector.interceptRequestBody failed", e);
    }
  }

  public void interceptRequestBody(HttpURLConnection conn, byte[] buf) {
    try {
      interceptRequestBody(conn, buf, buf.length, -1);
    } catch (Exception e) {
      log.error("HttpucCollector.interceptRequestBody failed", e);
    }
  }

  public void interceptResponseHeaders(HttpURLConnection conn, Object headerContainer) {
    try {
      HttpucRequest request = getRequest(conn);
      request.__xr__setResponseHeaders(convertHeaders(headerContainer));
      HttpIOQuery query = request.getIoQuery();
      // Only requests registered by startRequest are updated and added as sub-requests; without a
      // query the headers are still stored on the request.
      if (query != null) {
        httpQueryBuilder.updateIOQuery(query, request);
        collector.addSubRequest(query, request);
      }
    } catch (Exception e) {
      log.error("HttpucCollector.interceptResponseHeaders failed", e);
    }
  }

  public void interceptResponseBody(HttpURLConnection conn, byte[] buf, int off, int len) {
    try {
      // The silent lookup tolerates reads after the entry was removed, such as reads past the end
      // once the body was complete.
      HttpucRequest r = getRequestSilently(conn);
      if (r != null) {
        BodyBuffer tracker = r.getResponseBuffer();
        tracker.append(buf, off, len);
        // Completing the body ends the exchange, so finishRequest later finds no entry and does
        // nothing.
        if (tracker.isComplete()) {
          r.__xr__done();
          requestMap.remove(conn);
        }
      }
    } catch (Exception e) {
      log.error("HttpucCollector.interceptResponseBody failed", e);
    }
  }

  public void finishRequest(HttpURLConnection conn) {
    try {
      HttpucRequest r = requestMap.get(conn);
      if (r != null) {
        r.__xr__done();
        requestMap.remove(conn);
      }
    } catch (Exception e) {
      log.error("HttpucCollector.finishRequest failed", e);
    }
  }

  public void registerError(HttpURLConnection conn, IOException e) {
    try {
      HttpucRequest r = getRequest(conn);
      // Removes the entry after reporting, so later calls for this connection throw inside
      // getRequest and are only logged.
      collector.onError(r.getIoQuery(), r, e);
      requestMap.remove(conn);
    } catch (Exception ex) {
      log.error("HttpucCollector.registerError failed", ex);
    }
  }

  private HttpucRequest getRequest(HttpURLConnection conn) {
    HttpucRequest r = requestMap.get(conn);
    if (r == null) {
      throw new IllegalStateException("HttpURLConnection wrapper has not been initalized properly.");
    }
    return r;
  }

  private HttpucRequest getRequestSilently(HttpURLConnection conn) {
    HttpucRequest r = requestMap.get(conn);
    if (r == null) {
      log.warn("Reading attempt from HttpURLConnection despite EOF");
    }
    return r;
  }

  private Pair[] convertHeaders(Object headerContainer) {
    try {
      return PairArrayReader.forClass(headerContainer.getClass()).toPairs(headerContainer);
    } catch (Exception ex) {
      log.error("Error reading HTTP headers", ex);
    }
    return null;
  }

  private String createRequestListing(HttpURLConnection conn) {
    // Lists the expected connection followed by every tracked one, for the error log in
    // startRequest.
    StringBuilder builder = new StringBuilder("Excpecting: ").append(conn.toString()).append("\nActual: \n");
    for (HttpURLConnection data : requestMap.keySet()) {
      builder.append(data.toString()).append("\n");
    }
    return builder.toString();
  }
}
