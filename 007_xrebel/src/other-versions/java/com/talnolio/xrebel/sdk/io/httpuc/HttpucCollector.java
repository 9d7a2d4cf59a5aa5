/*
 * Tracks each instrumented HttpURLConnection from setup to completion, keeping one request record
 * per connection in a shared map. The expected order is initWrapper, startRequest, header and body
 * hooks, then completion through a full response body, finishRequest or registerError. Each of
 * those three paths removes the map entry. Every method except getInstance catches its own
 * exceptions, logs them and returns null, the original stream or nothing, so tracking errors never
 * reach the caller of the connection. The constructor publishes the instance through a static
 * field for code that cannot be injected.
 */
package com.talnolio.xrebel.sdk.io.httpuc;

import com.talnolio.xrebel.HashtableAccessor;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.httpuc.HttpucRequest;
import com.talnolio.xrebel.io.httpuc.ResponseBodyCollector;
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
  private final HttpQueryBuilder httpQueryBuilder;
  /**
   * Weak keys stop abandoned connections from being kept alive. The synchronized wrapper lets
   * several threads use the map at once.
   */
  private final Map<HttpURLConnection, HttpucRequest> requestMap;

  private static HttpucCollector INSTANCE;

  @Inject
  public HttpucCollector(HttpCollector collector, HttpQueryBuilder httpQueryBuilder) {
    INSTANCE = this;
    this.collector = collector;
    this.httpQueryBuilder = httpQueryBuilder;
    this.requestMap = Collections.synchronizedMap(new WeakHashMap<HttpURLConnection, HttpucRequest>());
  }

  public static HttpucCollector getInstance() {
    return INSTANCE;
  }

  /**
   * Idempotent: repeated calls for one connection reuse the stored record and return its UUID.
   * Returns null if creating the record fails.
   */
  public UUID initWrapper(HttpURLConnection httpURLConnection) {
    try {
      HttpucRequest httpucRequest = requestMap.get(httpURLConnection);
      if (httpucRequest == null) {
        httpucRequest = new HttpucRequest(httpURLConnection, collector.maxBodyLength);
        requestMap.put(httpURLConnection, httpucRequest);
      }
      return httpucRequest.__xr__uuid();
    } catch (Exception e) {
      log.error("HttpucCollector.initWrapper failed", e);
      return null;
    }
  }

  /**
   * Requires initWrapper first; otherwise getRequest throws and the call is only logged.
   */
  public void startRequest(HttpURLConnection httpURLConnection) {
    try {
      HttpucRequest httpucRequest = getRequest(httpURLConnection);
      // A record that already has a query means the connection is being reused. For example, on a
      // second startRequest the first request is flagged as reused and finished, and a fresh
      // record then replaces it in the map.
      if (httpucRequest.getQuery() != null) {
        // the connection already has a query: mark it as reused
        httpucRequest.getQuery().httpQueryInfo.reused = true;

        // finish the previous request
        httpucRequest.__xr__done();

        // start over with a fresh request for this connection
        httpucRequest = new HttpucRequest(httpURLConnection, collector.maxBodyLength);
        requestMap.put(httpURLConnection, httpucRequest);
      }

      httpucRequest.setQuery(collector.registerRequest(httpucRequest));
    } catch (Exception e) {
      log.error("HttpucCollector.startRequest failed", e);
    }
  }

  /**
   * Falls back to the unwrapped stream when no record exists, so reading still works without
   * tracking.
   */
  public InputStream createStreamWrapper(HttpURLConnection httpURLConnection, InputStream orig) {
    try {
      HttpucRequest httpucRequest = getRequest(httpURLConnection);
      return new InputStreamWrapper(orig, httpucRequest);
    } catch (Exception e) {
      log.error("HttpucCollector.createStreamWrapper failed", e);
      return orig;
    }
  }

  /**
   * Headers always go onto the record. They are copied into the query only when startRequest has
   * already created one.
   */
  public void interceptRequestHeaders(HttpURLConnection httpURLConnection, Object hashtable) {
    try {
      HttpucRequest httpucRequest = getRequest(httpURLConnection);
      httpucRequest.__xr__setRequestHeaders(this.convertHeaders(hashtable));
      HttpIOQuery query = httpucRequest.getQuery();
      if (query != null) {
        query.httpQueryInfo.requestHeaders = httpucRequest.__xr__requestHeaders();
      }
    } catch (Exception e) {
      log.error("HttpucCollector.interceptRequestHeaders failed", e);
    }
  }

  public void interceptRequestBody(HttpURLConnection httpURLConnection, byte[] buffer, int off, int len) {
    try {
      getRequest(httpURLConnection).requestBodyCollector().write(buffer, off, len);
    } catch (Exception e) {
      log.error("HttpucCollector.interceptRequestBody failed", e);
    }
  }

  public void interceptRequestBody(HttpURLConnection httpURLConnection, byte[] buffer) {
    try {
      // A null buffer raises an exception here, which is caught and logged.
      interceptRequestBody(httpURLConnection, buffer, 0, buffer.length);
    } catch (Exception e) {
      log.error("HttpucCollector.interceptRequestBody failed", e);
    }
  }

  public void interceptResponseHeaders(HttpURLConnection httpURLConnection, Object headers) {
    try {
      HttpucRequest httpucRequest = getRequest(httpURLConnection);
      httpucRequest.__xr__setResponseHeaders(this.convertHeaders(headers));
      HttpIOQuery query = httpucRequest.getQuery();
      // Only a started request updates its query and is added as a sub-request.
      if (query != null) {
        httpQueryBuilder.updateIOQuery(query, httpucRequest);
        collector.addSubRequest(query, httpucRequest);
      }
    } catch (Exception e) {
      log.error("HttpucCollector.interceptResponseHeaders failed", e);
    }
  }

  public void interceptResponseBody(HttpURLConnection httpURLConnection, byte[] buffer, int off, int len) {
    try {
      // Uses the lenient lookup because reads can arrive after completion has removed the entry.
      // Those reads only log a warning.
      HttpucRequest httpucRequest = getRequestSilently(httpURLConnection);
      if (httpucRequest != null) {
        ResponseBodyCollector responseBodyCollector = httpucRequest.responseBodyCollector();
        responseBodyCollector.write(buffer, off, len);
        // Once the body collector reports completion, the request is finished and untracked, so
        // later reads find no record.
        if (responseBodyCollector.isComplete()) {
          httpucRequest.__xr__done();
          requestMap.remove(httpURLConnection);
        }
      }
    } catch (Exception e) {
      log.error("HttpucCollector.interceptResponseBody failed", e);
    }
  }

  public void finishRequest(HttpURLConnection httpURLConnection) {
    try {
      // A missing entry is not an error here, so finishing twice is harmless.
      HttpucRequest httpucRequest = requestMap.get(httpURLConnection);
      if (httpucRequest != null) {
        httpucRequest.__xr__done();
        requestMap.remove(httpURLConnection);
      }
    } catch (Exception e) {
      log.error("HttpucCollector.finishRequest failed", e);
    }
  }

  public void registerError(HttpURLConnection httpURLConnection, IOException e) {
    try {
      HttpucRequest httpucRequest = getRequest(httpURLConnection);
      // Removes the entry without calling done, so the error report takes the place of normal
      // completion.
      collector.onError(httpucRequest.getQuery(), httpucRequest, e);
      requestMap.remove(httpURLConnection);
    } catch (Exception e2) {
      log.error("HttpucCollector.registerError failed", e2);
    }
  }

  private HttpucRequest getRequest(HttpURLConnection httpURLConnection) {
    HttpucRequest request = requestMap.get(httpURLConnection);
    if (request == null) {
      throw new IllegalStateException("HttpURLConnection wrapper has not been initalized properly.");
    }
    return request;
  }

  private HttpucRequest getRequestSilently(HttpURLConnection httpURLConnection)  {
    HttpucRequest request = requestMap.get(httpURLConnection);
    if(request == null) {
      log.warn("Reading attempt from HttpURLConnection despite EOF");
    }

    return request;
  }

  /**
   * Picks an accessor for the header object's runtime class. Any failure, including a null
   * argument, is logged and yields null, which is then stored as the headers.
   */
  private Pair[] convertHeaders(Object hashtable) {
    try {
      HashtableAccessor hashtableAccessor = HashtableAccessor.forClass(hashtable.getClass());
      return hashtableAccessor.toPairs(hashtable);
    } catch (Exception e) {
      log.error("Error reading HTTP headers", e);
    }

    return null;
  }
}
