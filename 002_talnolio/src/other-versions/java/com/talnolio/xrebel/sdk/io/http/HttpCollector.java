/*
 * Entry point for recording outgoing HTTP calls. registerRequest builds a query from a request,
 * finishRequest or addRequest fills it from the finished request, and addSubRequest or onError
 * hands it on to the underlying collector unless the optional interceptor claims it. Each public
 * method first checks isExcluded, and the register and add paths return or store null for excluded
 * calls, so callers carry a possibly null query through the rest of the sequence. The last-built
 * instance is kept in a static field for stream wrappers that have no injection.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.ExclusionChecker;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Singleton
public final class HttpCollector {
  private static final Logger log = LoggerFactory.getLogger("HTTP");
  /**
   * Assigned by the constructor and read by the stream wrappers to size their buffers; it stays
   * null until the injector builds the collector.
   */
  private static HttpCollector INSTANCE;

  private final IOCollector underlying;
  private final HttpQueryBuilder queryBuilder;
  /**
   * Capacity in bytes of each stream wrapper's capture buffer.
   */
  public final int maxBodyLength;

  /**
   * Optional injection leaves this null when nothing is bound, so every use checks for null.
   */
  @Inject(optional = true)
  private WebServiceCallInterceptor callInterceptor;

  @Inject(optional = true)
  private IOQueryListener queryListener;

  public static HttpCollector getInstance() {
    return INSTANCE;
  }

  @Inject
  public HttpCollector(IOCollector collector, HttpQueryBuilder queryBuilder, RebelConfiguration rebel) {
    this(collector, queryBuilder, rebel.maxBodyLength);
  }

  private HttpCollector(IOCollector underlying, HttpQueryBuilder queryBuilder, int maxBodyLength) {
    this.underlying = underlying;
    this.queryBuilder = queryBuilder;
    this.maxBodyLength = maxBodyLength;
    INSTANCE = this;
  }

  /**
   * On a failed call the query is given an error message and then still passed on through
   * addSubRequest; a null query, from an excluded call, does nothing.
   */
  public void onError(HttpIOQuery ioQuery, XrIoHttpRequest req, IOException e) {
    log.trace("connection error for {}: {}", ioQuery, e);
    if (ioQuery == null) {
      return;
    }
    setErrorResponse(ioQuery, e, req.__xr__getTime());
    addSubRequest(ioQuery, req);
  }

  public void setErrorResponse(HttpIOQuery ioQuery, IOException e, TimeMeasurement time) {
    e.getStackTrace();

    if (ioQuery == null) {
      return;
    }
    // A non-positive duration leaves the value already in the query unchanged.
    if (time.durationInNanos > 0) {
      ioQuery.duration = time.durationInNanos;
    }
    ioQuery.exception = e;
    // Unknown host and socket timeout get their own messages; every other IOException is reported
    // as a connection error.
    if (e instanceof UnknownHostException) {
      ioQuery.httpQueryInfo.responseMessage = "Unknown host";
    }
    else if (e instanceof SocketTimeoutException) {
      ioQuery.httpQueryInfo.responseMessage = "Timeout";
    }
    else {
      ioQuery.httpQueryInfo.responseMessage = "Connection error";
    }
  }

  public HttpIOQuery registerRequest(XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return null;
    }
    // While QueryCollectionMonitor is active no query is made, and the call returns null just as
    // an excluded call does.
    if (QueryCollectionMonitor.isActive()) {
      return null;
    }

    log.trace("registering http request - {}", req.__xr__url());

    // The call stack is captured at registration time, so it reflects the code that opened the
    // request.
    HttpIOQuery ioQuery = queryBuilder.initIOQuery(req, underlying.stackProvider().getStackTrace());
    if (queryListener != null) {
      queryListener.registerQuery(ioQuery);
    }
    return ioQuery;
  }

  public void finishRequest(HttpIOQuery ioQuery, XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return;
    }

    if (ioQuery != null) {
      queryBuilder.updateIOQuery(ioQuery, req);
    }
  }

  public void addSubRequest(HttpIOQuery ioQuery, XrIoHttpRequest req) {
    if (isExcluded(req)) {
      return;
    }

    boolean handled = false;
    // The interceptor gets the event id from the response headers, which may be null; true means
    // it took the query and it is not added to the underlying collector.
    if (ioQuery != null && callInterceptor != null) {
      handled = callInterceptor.afterCall(ioQuery, findEventId(req.__xr__responseHeaders()));
    }

    if (ioQuery != null && !handled) {
      underlying.add(ioQuery);
    }
  }

  /**
   * Registers and fills the query in one step and stores it on the request, null included, so it
   * can be fetched later with __xr__getIoQuery.
   */
  public void addRequest(AbstractIoHttpRequest req) {
    HttpIOQuery ioQuery = registerRequest(req);
    req.__xr__setIoQuery(ioQuery);
    if (ioQuery != null) {
      queryBuilder.updateIOQuery(ioQuery, req);
    }
  }

  private boolean isExcluded(XrIoHttpRequest req) {
    String host = req.__xr__url().getHost();
    // A call is excluded when the underlying collector is inactive, the URL host ends with the
    // fixed suffix, the exclusion checker is set, or executor bypass is on.
    return !underlying.isActive()
      || host != null && host.endsWith("vendor.example")
      || ExclusionChecker.isExcluded()
      || XRebelExecutorService.isBypassed()
      ;
  }

  /**
   * Header names are compared ignoring case; null headers or no match give null.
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
}
