/*
 * Minimal request view that only lets callers set a header.
 */
package com.talnolio.xrebel.sdk.io.http;

public interface XrHttpRequest {
    void setHeader(String name, String value);
}
