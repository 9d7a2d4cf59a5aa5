/*
 * Contract for one recorded HTTP exchange. The stream wrappers push captured bodies, total lengths
 * and overflow flags in through the setters, and readers take the method, URL, headers, bodies,
 * status and timing out through the getters.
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
     * The input wrapper calls this once, at end of the response stream or on close.
     */
    void __xr__done();

    void __xr__setRequestBody(byte[] body);

    /**
     * Lengths count every byte sent or received, while the body arrays may hold only the prefix
     * that fit under the cap.
     */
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

    void __xr__setResponseMessage(String message);

    /**
     * The wrappers set this when bytes arrive after the capture buffer is full.
     */
    void __xr__setRequestBufferOverflow(boolean overflow);

    boolean __xr__isRequestBufferOverflow();

    void __xr__setResponseBufferOverflow(boolean overflow);

    boolean __xr__isResponseBufferOverflow();

    int __xr__getDefaultPort();
}
