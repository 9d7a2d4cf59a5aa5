/*
 * Holds one HTTP call's details: the method and URLs are fixed at construction, while headers,
 * bodies, parameters and the response are volatile so they can be filled in later and read from
 * other threads.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.Pair;

/** Represents data for a HTTP IO query that can be changed any time */
public class MutableHttpQueryInfo {

  public final String method;
  public final String url;
  public final String urlNoParams;

  public volatile Pair[] requestHeaders;
  public volatile String requestBody;

  public volatile Pair[] queryParams;

  public volatile Pair[] responseHeaders;
  public volatile String responseBody;
  /**
   * Boxed so null can mean no response code has been recorded yet.
   */
  public volatile Integer responseCode;
  public volatile String responseMessage;

  public volatile boolean reused = false;
  public volatile int defaultPort;

  public MutableHttpQueryInfo(String method, String url, String urlNoParams) {
    // Every mutable field starts null; reused stays false and defaultPort 0.
    this(method, url, urlNoParams, null, null, null, null, null, null, null);
  }

  public MutableHttpQueryInfo(String method, String url, String urlNoParams,
                              Pair[] requestHeaders, String requestBody, Pair[] queryParams,
                              Pair[] responseHeaders, String responseBody, Integer responseCode, String responseMessage) {
    this.method = method;
    this.url = url;
    this.urlNoParams = urlNoParams;
    this.requestHeaders = requestHeaders;
    this.requestBody = requestBody;
    this.queryParams = queryParams;
    this.responseHeaders = responseHeaders;
    this.responseBody = responseBody;
    this.responseCode = responseCode;
    this.responseMessage = responseMessage;
  }
}
