/*
 * Tracks outgoing HTTP requests as HttpIOQuery objects through a register, finish and add
 * sequence. registerRequest builds a bare query when the request starts. finishRequest fills in
 * the response through HttpQueryBuilder, and addSubRequest stores it in the IOCollector unless an
 * optional WebServiceCallInterceptor claims it. onError records a failed call in one step, and
 * addRequest covers requests that are complete when first seen. Every entry point skips requests
 * that isExcluded rejects.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.logging.BugsnagThreadIdentifier;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Singleton
public final class HttpCollector {
  private static final Logger log = LoggerFactory.getLogger("HTTP");

  /**
   * Assigned in the private constructor, so getInstance is null until Guice has created the
   * singleton.
   */
  private static HttpCollector INSTANCE;
  private final IOCollector underlying;
  private final com.talnolio.xrebel.sdk.io.http.HttpQueryBuilder queryBuilder;
  public final int maxBodyLength;
  /**
   * Optional bindings stay null when nothing is bound, and each use checks for null first.
   */
  @Inject(optional=true)
  private WebServiceCallInterceptor callInterceptor;
  @Inject(optional=true)
  private IOQueryListener queryListener;

  public static HttpCollector getInstance() {
    return INSTANCE;
  }

  @Inject
  public HttpCollector(IOCollector underlying, com.talnolio.xrebel.sdk.io.http.HttpQueryBuilder queryBuilder, RebelConfiguration config) {
    this(underlying, queryBuilder, config.maxBodyLength);
  }

  private HttpCollector(IOCollector underlying, com.talnolio.xrebel.sdk.io.http.HttpQueryBuilder queryBuilder, int maxBodyLength) {
    this.underlying = underlying;
    this.queryBuilder = queryBuilder;
    this.maxBodyLength = maxBodyLength;
    INSTANCE = this;
  }

  /**
   * A null query means the request was never registered, so only the trace line is written;
   * otherwise the error is applied and the query is recorded at once.
   */
  public void onError(HttpIOQuery query, XrIoHttpRequest req, IOException e) {
    log.trace("connection error for {}: {}", query, e);
    if (query != null) {
      setErrorResponse(query, e, req.__xr__getTime());
      addSubRequest(query, req);
    }
  }

  public void setErrorResponse(HttpIOQuery httpIOQuery, IOException e, TimeMeasurement time) {
    // Make sure that the stack trace is in the exception.
    e.getStackTrace();

    if (httpIOQuery == null) {
      return;
    }

    // A zero or negative measured duration leaves any earlier duration on the query in place.
    if (time.durationInNanos > 0) {
      httpIOQuery.duration = time.durationInNanos;
    }
    httpIOQuery.exception = e;

    // UnknownHostException and SocketTimeoutException get their own messages; every other
    // IOException is reported as a connection error.
    if (e instanceof UnknownHostException) {
      httpIOQuery.httpQueryInfo.responseMessage = "Unknown host";
    } else if (e instanceof SocketTimeoutException) {
      httpIOQuery.httpQueryInfo.responseMessage = "Timeout";
    } else {
      httpIOQuery.httpQueryInfo.responseMessage = "Connection error";
    }
  }

  /**
   * Returns null for excluded requests or while QueryCollectionMonitor is active, and callers must
   * pass that null on to later calls, which all ignore a null query.
   */
  public HttpIOQuery registerRequest(XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return null;
    }

    if (QueryCollectionMonitor.isActive()) {
      return null;
    }

    log.trace("registering http request - {}", req.__xr__url());
    HttpIOQuery query = queryBuilder.initIOQuery(req, underlying.stackProvider().getStackTrace());
    if (queryListener != null) {
      queryListener.registerQuery(query);
    }

    return query;
  }

  public void finishRequest(HttpIOQuery ioQuery, XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return;
    }

    if (ioQuery != null) {
      queryBuilder.updateIOQuery(ioQuery, req);
    }
  }

  public void addSubRequest(HttpIOQuery query, XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return;
    }

    // The interceptor sees the event id from the response headers; if it returns true, it has
    // handled the query and the query is not added to the collector.
    boolean afterCallHandled = false;
    if (query != null && callInterceptor != null) {
      afterCallHandled = callInterceptor.afterCall(query, findEventId(req.__xr__responseHeaders()));
    }

    if (query != null && !afterCallHandled) {
      underlying.add(query);
    }
  }

  /**
   * The query, even when null, is attached to the request before the response data is copied, so
   * later callbacks on the request can find it.
   */
  public void addRequest(AbstractIoHttpRequest req) {
    HttpIOQuery query = registerRequest(req);
    req.__xr__setIoQuery(query);
    if (query != null) {
      queryBuilder.updateIOQuery(query, req);
    }
  }

  /**
   * A request is excluded when the collector is inactive, when its host ends with the given
   * suffix, or when it runs on one of the two thread kinds tested below; a null host skips only
   * the suffix test.
   */
  private boolean isExcluded(XrIoHttpRequest req) {
    String host = req.__xr__url().getHost();

    return
        !underlying.isActive() ||
        ((host != null) && host.endsWith("vendor.example")) ||
        BugsnagThreadIdentifier.isBugsnagThread() ||
        XRebelExecutorService.isExecutorThread();
  }

  /**
   * Matches the header name case-insensitively and returns the first match; it returns null when
   * the headers are null or none match.
   */
  private String findEventId(Pair[] headers) {
    if (headers == null) {
      return null;
    }
    for (Pair header : headers) {
      if ("X-XRebel-Event-Id".equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }
    return null;
  }

  public void updateQueryRequestInfo(HttpIOQuery query, XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return;
    }

    if (query != null) {
      queryBuilder.updateRequestInfo(query, req);
    }
  }
}
