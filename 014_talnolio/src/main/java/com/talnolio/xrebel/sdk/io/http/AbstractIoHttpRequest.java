/*
 * Holds the state that HTTP instrumentation fills in while a request runs: the method and URL
 * fixed at construction, the request and response bodies with their lengths, the status, overflow
 * flags, and the attached HttpIOQuery. Timing comes from a Stopwatch created in the constructor
 * and read through __xr__getTime. Subclasses supply the header list that __xr__requestHeader
 * searches.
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
  private final Stopwatch stopwatch;
  private byte[] requestBody;
  /**
   * Stays -1 until a setter records a length, so a body of length 0 stays distinct from a length
   * that was never set.
   */
  private long requestBodyLength = -1;
  /**
   * Stays 0 until __xr__setResponseStatus runs, which sets the code and message together.
   */
  private int responseCode;
  private String responseMessage;
  private byte[] responseBody;
  private long responseBodyLength = -1;
  /**
   * Both flags start false and change only through their setters.
   */
  private boolean isRequestBufferOverflow = false;
  private boolean isResponseBufferOverflow = false;

  /**
   * Set by HttpCollector.addRequest, and null when registration was skipped, for example for an
   * excluded request.
   */
  private HttpIOQuery ioQuery;

  public AbstractIoHttpRequest(String meth, URL url) {
    this.method = meth;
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
  public void __xr__setRequestBody(byte[] bytes) {
    requestBody = bytes;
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
  public String __xr__requestHeader(String header) {
    for (Pair pair : __xr__requestHeaders()) {
      if (header.equalsIgnoreCase(pair.name)) return pair.value;
    }

    return null;
  }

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
    return -1;
  }

  @Override
  public void __xr__setRequestBufferOverflow(boolean overflow) {
    this.isRequestBufferOverflow = overflow;
  }

  @Override
  public boolean __xr__isRequestBufferOverflow() {
    return this.isRequestBufferOverflow;
  }

  @Override
  public void __xr__setResponseBufferOverflow(boolean overflow) {
    this.isResponseBufferOverflow = overflow;
  }

  @Override
  public boolean __xr__isResponseBufferOverflow() {
    return this.isResponseBufferOverflow;
  }
}
