/*
 * Contract between an instrumented HTTP client adapter and the collector: timing, identity,
 * headers, content types, status, captured bodies with lengths, and a buffer-overflow flag. Stream
 * wrappers write bodies and lengths through it, and HttpQueryBuilder reads the rest when filling a
 * query.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.net.URL;
import java.util.UUID;

public interface XrIoHttpRequest {
  TimeMeasurement __xr__getTime();

  String __xr__driverName();

  /**
   * Called by the input stream wrapper once, at end of stream or on close.
   */
  void __xr__done();

  void __xr__setRequestBody(byte[] body);

  void __xr__setRequestBodyLength(long length);

  void __xr__setResponseBody(byte[] body);

  void __xr__setResponseBodyLength(long length);

  byte[] __xr__requestBody();

  long __xr__requestBodyLength();

  byte[] __xr__responseBody();

  long __xr__responseBodyLength();

  void __xr__setRequestHeaders(Pair[] headers);

  void __xr__setResponseHeaders(Pair[] headers);

  Pair[] __xr__requestHeaders();

  String __xr__requestHeader(String name);

  Pair[] __xr__responseHeaders();

  String __xr__requestMethod();

  String __xr__requestContentType();

  URL __xr__url();

  int __xr__responseCode();

  String __xr__responseMessage();

  String __xr__responseContentType();

  UUID __xr__uuid();

  void __xr__setResponseMessage(String responseMessage);

  public void __xr__setBufferOverflow(boolean isBufferOverflow);

  public boolean __xr__isBufferOverflow();

  /**
   * A non-positive value means no default port is recorded.
   */
  int __xr__getDefaultPort();
}
