/*
 * Links a response object to its recorded request; the input wrapper captures only when this link
 * is present.
 */
package com.talnolio.xrebel.sdk.io.http;

public interface XrIoHttpResponse {
    XrIoHttpRequest __xr__request();

    void __xr__setRequest(XrIoHttpRequest request);
}
