/*
 * Holds the data of one HttpURLConnection call for the HTTP collector. That data is a stopwatch,
 * the request and response bodies gathered by size-capped collectors, the headers set by
 * instrumentation, and the query it belongs to. Method, URL, status, message and content types are
 * read from the connection only when asked, through a weak reference. Once the connection has been
 * collected, they fall back to an empty string, zero or null. The length, message and overflow
 * setters do nothing, because those values come from the collectors or the connection. __xr__done
 * hands this request and its query to HttpCollector.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class HttpucRequest implements XrIoHttpRequest {

  private static final Logger log = LoggerFactory.getLogger("HTTP");

  private final Stopwatch stopwatch = new Stopwatch();
  /**
   * Held weakly so that this record does not keep the connection alive.
   */
  private final WeakReference<HttpURLConnection> connectionRef;
  private final ResponseBodyCollector requestBody;
  private final ResponseBodyCollector responseBody;
  private final String driverName;
  private Pair[] requestHeaders;
  private Pair[] responseHeaders;
  private HttpIOQuery ioQuery;
  private final UUID uuid = UUIDProvider.generate();

  public HttpucRequest(HttpURLConnection connection, int maxBodySize) {
    connectionRef = new WeakReference<HttpURLConnection>(connection);
    // The class name is taken once here, so it stays available after the connection is gone. The
    // connection must not be null.
    driverName = connection.getClass().getName();
    // Both collectors get the same maxBodySize cap.
    requestBody = new ResponseBodyCollector(maxBodySize);
    responseBody = new ResponseBodyCollector(maxBodySize);
  }

  @Override
  public TimeMeasurement __xr__getTime() {
    // The measurement comes from stopping the stopwatch, so reading the time is what ends the
    // timing.
    return stopwatch.stop();
  }

  @Override
  public String __xr__driverName() {
    return driverName;
  }

  @Override
  public void __xr__done() {
    // Passes ioQuery, which is null unless setIoQuery was called first.
    HttpCollector.getInstance().finishRequest(ioQuery, this);
  }

  @Override
  public void __xr__setRequestBody(byte[] body) {
    // Each chunk goes to the collector, which applies the maxBodySize cap.
    requestBody.add(body);
  }

  @Override
  public void __xr__setRequestBodyLength(long length) {
    // ignore, will be calculated from collected request body
  }

  @Override
  public void __xr__setResponseBody(byte[] body) {
    responseBody.add(body);
  }

  @Override
  public void __xr__setResponseBodyLength(long length) {
    // ignore, will be calculated from collected response body
  }

  @Override
  public byte[] __xr__requestBody() {
    return requestBody.getBytes();
  }

  @Override
  public long __xr__requestBodyLength() {
    return requestBody.getLength();
  }

  @Override
  public byte[] __xr__responseBody() {
    return responseBody.getBytes();
  }

  @Override
  public long __xr__responseBodyLength() {
    return responseBody.getLength();
  }

  @Override
  public void __xr__setRequestHeaders(Pair[] headers) {
    requestHeaders = headers;
  }

  @Override
  public void __xr__setResponseHeaders(Pair[] headers) {
    responseHeaders = headers;
  }

  @Override
  public Pair[] __xr__requestHeaders() {
    return requestHeaders;
  }

  @Override
  public String __xr__requestHeader(String key) {
    // Names are compared ignoring case, so "Content-Type" matches "content-type". The first match
    // wins, and null means no header matched. requestHeaders must have been set before this is
    // called.
    for (Pair kv : requestHeaders) {
      if (key.equalsIgnoreCase(kv.name)) {
        return kv.value;
      }
    }
    return null;
  }

  @Override
  public Pair[] __xr__responseHeaders() {
    return responseHeaders;
  }

  @Override
  public String __xr__requestMethod() {
    HttpURLConnection connection = connectionRef.get();
    return (connection != null) ? connection.getRequestMethod() : "";
  }

  @Override
  public String __xr__requestContentType() {
    HttpURLConnection connection = connectionRef.get();
    return (connection != null) ? connection.getRequestProperty("content-type") : "";
  }

  @Override
  public URL __xr__url() {
    HttpURLConnection connection = connectionRef.get();
    // Returns null, not an empty string like the string getters, once the connection is gone.
    return (connection != null) ? connection.getURL() : null;
  }

  @Override
  public int __xr__responseCode() {
    try {
      HttpURLConnection connection = connectionRef.get();
      // 0 stands for both a collected connection and a failed read, unlike the -1 that
      // getResponseCode returns for a response that is not valid HTTP.
      return (connection != null) ? connection.getResponseCode() : 0;
    }
    catch (IOException e) {
      log.warn("Failed to get response code", e);
      return 0;
    }
  }

  @Override
  public String __xr__responseMessage() {
    try {
      HttpURLConnection connection = connectionRef.get();
      return (connection != null) ? connection.getResponseMessage() : "";
    }
    catch (IOException e) {
      log.warn("Failed to get response message", e);
      return "";
    }
  }

  @Override
  public String __xr__responseContentType() {
    HttpURLConnection connection = connectionRef.get();
    return (connection != null) ? connection.getContentType() : "";
  }

  @Override
  public void __xr__setResponseMessage(String message) {
    // ignore, will be read from connection when needed
  }

  @Override
  public UUID __xr__uuid() {
    return uuid;
  }

  @Override
  public void __xr__setBufferOverflow(boolean bufferOverflow) {
    // ignore, will be calculated from responseBody collector
  }

  @Override
  public boolean __xr__isBufferOverflow() {
    // Only the response body's overflow is reported here. Any overflow in the request body is not.
    return responseBody.isOverflow();
  }

  public HttpIOQuery getIoQuery() {
    return ioQuery;
  }

  public void setIoQuery(HttpIOQuery query) {
    ioQuery = query;
  }

  public ResponseBodyCollector getResponseBody() {
    return responseBody;
  }
  
  public ResponseBodyCollector getRequestBody() {
    return requestBody;
  }

  @Override
  public int __xr__getDefaultPort() {
    HttpURLConnection connection = connectionRef.get();
    // Gives the default port of the URL's protocol, such as 80 for http or 443 for https, not any
    // port written in the URL.
    return (connection != null) ? connection.getURL().getDefaultPort() : 0;
  }
  
}
