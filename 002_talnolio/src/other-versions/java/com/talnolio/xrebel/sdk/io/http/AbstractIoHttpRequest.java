/*
 * Base for request adapters that hold what is captured about one outgoing HTTP call: method, URL,
 * timing, request and response bodies with their lengths, status, a buffer-overflow flag and the
 * linked query. Stream wrappers fill the bodies, lengths and overflow flag as data passes through.
 * HttpQueryBuilder later reads these values to fill the query. Subclasses supply the headers,
 * content types, driver name, UUID and done callback.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.net.URL;

public abstract class AbstractIoHttpRequest implements XrIoHttpRequest {
  private final String method;
  private final URL url;
  /**
   * Created with the request; each call to __xr__getTime reads it through stop(), and
   * HttpQueryBuilder calls that in both initIOQuery and updateIOQuery.
   */
  private final Stopwatch stopwatch;
  private byte[] requestBody;
  /**
   * Stays -1 until a stream wrapper reports a length on close or flush.
   */
  private long requestBodyLength = -1;
  private int responseCode;
  private String responseMessage;
  private byte[] responseBody;
  private long responseBodyLength = -1;
  /**
   * Set by the input stream wrapper once the body no longer fits its capture buffer; it makes
   * HttpQueryBuilder show only a size, not the body text.
   */
  private boolean isBufferOverflow = false;

  /**
   * Set by HttpCollector.addRequest and may be null when the request was excluded.
   */
  private HttpIOQuery ioQuery;

  public AbstractIoHttpRequest(String method, URL url) {
    this.method = method;
    this.url = url;
    this.stopwatch = new Stopwatch();
  }

  @Override
  public TimeMeasurement __xr__getTime() {
    return stopwatch.stop();
  }

  @Override
  public String __xr__requestMethod() {
    return method;
  }

  @Override
  public URL __xr__url() {
    return url;
  }

  @Override
  public byte[] __xr__requestBody() {
    return requestBody;
  }

  @Override
  public void __xr__setRequestBody(byte[] requestBody) {
    this.requestBody = requestBody;
  }

  @Override
  public byte[] __xr__responseBody() {
    return responseBody;
  }

  @Override
  public void __xr__setResponseBody(byte[] responseBody) {
    this.responseBody = responseBody;
  }

  @Override
  public long __xr__requestBodyLength() {
    return requestBodyLength;
  }

  @Override
  public long __xr__responseBodyLength() {
    return responseBodyLength;
  }

  @Override
  public void __xr__setRequestBodyLength(long requestBodyLength) {
    this.requestBodyLength = requestBodyLength;
  }

  @Override
  public void __xr__setResponseBodyLength(long responseBodyLength) {
    this.responseBodyLength = responseBodyLength;
  }

  @Override
  public int __xr__responseCode() {
    return responseCode;
  }

  @Override
  public String __xr__responseMessage() {
    return responseMessage;
  }

  @Override
  public void __xr__setResponseMessage(String responseMessage) {
    this.responseMessage = responseMessage;
  }

  @Override
  public String __xr__requestHeader(String name) {
    // Scans the subclass headers in order and compares names ignoring case, so "content-type"
    // matches "Content-Type"; the first match wins and null means the header is absent.
    for (Pair header : AbstractIoHttpRequest.this.__xr__requestHeaders()) {
      if (name.equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }
    return null;
  }

  /**
   * Sets code and message together, whereas __xr__setResponseMessage changes only the message.
   */
  public void __xr__setResponseStatus(int responseCode, String responseMessage) {
    this.responseCode = responseCode;
    this.responseMessage = responseMessage;
  }

  public HttpIOQuery __xr__getIoQuery() {
    return ioQuery;
  }

  public void __xr__setIoQuery(HttpIOQuery ioQuery) {
    this.ioQuery = ioQuery;
  }

  @Override
  public int __xr__getDefaultPort() {
    // -1 means no default port, and HttpQueryBuilder records only positive values, so subclasses
    // override this to report one.
    return -1;
  }

  @Override
  public void __xr__setBufferOverflow(boolean isBufferOverflow) {
    this.isBufferOverflow = isBufferOverflow;
  }

  @Override
  public boolean __xr__isBufferOverflow() {
    return isBufferOverflow;
  }
}
