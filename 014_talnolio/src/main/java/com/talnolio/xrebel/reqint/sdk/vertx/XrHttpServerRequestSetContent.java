/*
 * Adds a byte-array content setter to the XrHttpServerRequest contract.
 */
package com.talnolio.xrebel.reqint.sdk.vertx;

import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;

public interface XrHttpServerRequestSetContent extends XrHttpServerRequest {

    void setContent(byte[] content);

}
