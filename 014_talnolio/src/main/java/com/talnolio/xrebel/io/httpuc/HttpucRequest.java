/*
 * Per-call record of one HttpURLConnection exchange that instrumentation fills in and
 * HttpCollector reads. It holds the connection only weakly and reads the method, URL, content
 * types and response status from it on demand. Request and response bodies go into size-limited
 * BodyBuffers, and headers are stored as set. The HttpIOQuery must be attached with setIoQuery
 * before __xr__done hands both to the collector.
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

  private final static Logger                   log = LoggerFactory.getLogger("HTTP");
  
  /**
   * Weak so this record does not keep the connection reachable. Every accessor that reads the
   * connection falls back to an empty string, null or 0 once it has been collected.
   */
  private final WeakReference<HttpURLConnection> connectionRef;
  private final String                           driverName;
  private final Stopwatch                        stopwatch            = new Stopwatch();
  /**
   * Fixed at construction, so repeated __xr__uuid calls return the same id.
   */
  private final UUID                             requestUuid          = UUIDProvider.generate();

  private BodyBuffer                             requestBuffer;
  private Pair[]                                 requestHeaders;

  private BodyBuffer                             responseBuffer;
  /**
   * -1 means no length was reported, in which case the response buffer's counted length is used.
   */
  private long                                   responseBodyLength   = -1;
  private Pair[]                                 responseHeaders;

  private HttpIOQuery                            ioQuery;

  public HttpucRequest(HttpURLConnection connection, int maxResponseBytes) {
    this.connectionRef = new WeakReference<HttpURLConnection>(connection);
    this.driverName = connection.getClass().getName();
    // Both buffers share the maxResponseBytes cap, including the request body.
    this.requestBuffer = new BodyBuffer(maxResponseBytes);
    this.responseBuffer = new BodyBuffer(maxResponseBytes);
  }

  @Override
  public TimeMeasurement __xr__getTime() {
    // Stops the stopwatch created with this object and returns its measurement.
    return stopwatch.stop();
  }

  @Override
  public String __xr__driverName() {
    return driverName;
  }

  @Override
  public void __xr__done() {
    // ioQuery is whatever setIoQuery last stored, or null if it was never called.
    HttpCollector.getInstance().finishRequest(ioQuery, this);
  }

  @Override
  public void __xr__setRequestBody(byte[] bytes) {
    requestBuffer.append(bytes);
  }

  @Override
  public void __xr__setRequestBodyLength(long length) {
  }

  @Override
  public void __xr__setResponseBody(byte[] bytes) {
    responseBuffer.append(bytes);
  }

  @Override
  public void __xr__setResponseBodyLength(long length) {
    this.responseBodyLength = length;
  }

  @Override
  public byte[] __xr__requestBody() {
    return requestBuffer.getData();
  }

  @Override
  public long __xr__requestBodyLength() {
    // Reports every byte appended, even past the buffer's capacity, not just the bytes kept.
    return requestBuffer.getLength();
  }

  @Override
  public byte[] __xr__responseBody() {
    return responseBuffer.getData();
  }

  @Override
  public long __xr__responseBodyLength() {
    // A declared length of 5000 is returned over a buffer that counted 4096; with no length set,
    // the buffer's count is returned.
    return (responseBodyLength == -1) ? responseBuffer.getLength() : responseBodyLength;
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
  public String __xr__requestHeader(String name) {
    // Matches names case-insensitively and returns the first hit. It returns null when no headers
    // were set or none match, and a null name throws NullPointerException.
    if (requestHeaders == null)
      return null;
    for (Pair pair : requestHeaders) {
      if (name.equalsIgnoreCase(pair.name))
        return pair.value;
    }
    return null;
  }

  @Override
  public Pair[] __xr__responseHeaders() {
    return responseHeaders;
  }

  @Override
  public String __xr__requestMethod() {
    HttpURLConnection urlConnection = connectionRef.get();
    return urlConnection != null ? urlConnection.getRequestMethod() : "";
  }

  @Override
  public String __xr__requestContentType() {
    HttpURLConnection urlConnection = connectionRef.get();
    return urlConnection != null ? urlConnection.getRequestProperty("content-type") : "";
  }

  @Override
  public URL __xr__url() {
    HttpURLConnection urlConnection = connectionRef.get();
    return urlConnection != null ? urlConnection.getURL() : null;
  }

  @Override
  public int __xr__responseCode() {
    try {
      HttpURLConnection urlConnection = connectionRef.get();
      // getResponseCode can throw IOException; it is logged and 0 is returned, the same value as
      // for a collected connection.
      return urlConnection != null ? urlConnection.getResponseCode() : 0;
    } catch (IOException e) {
      log.warn("Failed to get response code", e);
      return 0;
    }
  }

  @Override
  public String __xr__responseMessage() {
    try {
      HttpURLConnection urlConnection = connectionRef.get();
      return urlConnection != null ? urlConnection.getResponseMessage() : "";
    } catch (IOException e) {
      log.warn("Failed to get response message", e);
      return "";
    }
  }

  @Override
  public String __xr__responseContentType() {
    HttpURLConnection urlConnection = connectionRef.get();
    return urlConnection != null ? urlConnection.getContentType() : "";
  }

  @Override
  public UUID __xr__uuid() {
    return requestUuid;
  }

  @Override
  public void __xr__setResponseMessage(String message) {}

  @Override
  public void __xr__setRequestBufferOverflow(boolean isOverflow) {}

  @Override
  public boolean __xr__isRequestBufferOverflow() {
    // Overflow is read from the buffer, which sets it when appended bytes exceed capacity.
    return requestBuffer.isOverflowed();
  }

  @Override
  public void __xr__setResponseBufferOverflow(boolean isOverflow) {}

  @Override
  public boolean __xr__isResponseBufferOverflow() {
    return responseBuffer.isOverflowed();
  }

  @Override
  public int __xr__getDefaultPort() {
    HttpURLConnection urlConnection = connectionRef.get();
    // Returns the protocol's default port from the URL, such as 80 for http or 443 for https.
    return urlConnection != null ? urlConnection.getURL().getDefaultPort() : 0;
  }

  public HttpIOQuery getIoQuery() {
    return ioQuery;
  }

  public void setIoQuery(HttpIOQuery ioQuery) {
    this.ioQuery = ioQuery;
  }

  public BodyBuffer getResponseBuffer() {
    return responseBuffer;
  }
  
  public BodyBuffer getRequestBuffer() {
    return requestBuffer;
  }

}
