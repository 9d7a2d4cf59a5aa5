/*
 * Holds the details of one HTTP call. The method and both URL forms are fixed, while headers,
 * bodies, query parameters and response status are volatile fields that may be written after
 * creation and read from other threads. The short constructor leaves every detail null. Because
 * responseCode is a nullable Integer, a missing response reads as null rather than as a number.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.Pair;

public class MutableHttpQueryInfo {
  public final String method;
  public final String url;
  public final String urlNoParams;
  public volatile Pair[] requestHeaders;
  public volatile String requestBody;
  public volatile Pair[] queryParams;
  public volatile Pair[] responseHeaders;
  public volatile String responseBody;
  public volatile Integer responseCode;
  public volatile String responseMessage;

  public volatile boolean reused = false;

  /* Volatile protocol-specific data. */
  public volatile int defaultPort;

  public MutableHttpQueryInfo(String method, String url, String urlNoParams) {
    this(method, url, urlNoParams, null, null, null, null, null, null, null);
  }

  public MutableHttpQueryInfo(String method, String url, String urlNoParams, Pair[] requestHeaders, String requestBody, Pair[] queryParams, Pair[] responseHeaders, String responseBody, Integer responseCode, String responseMessage) {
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

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MutableHttpQueryInfo that = (MutableHttpQueryInfo) o;

    // Only the method and the parameterless URL count, so GET /a?x=1 and GET /a?x=2 with the same
    // urlNoParams are equal and hash alike.
    if (!method.equals(that.method)) return false;
    return urlNoParams.equals(that.urlNoParams);
  }

  @Override
  public int hashCode() {
    int result = method.hashCode();
    result = 31 * result + urlNoParams.hashCode();
    return result;
  }
}
