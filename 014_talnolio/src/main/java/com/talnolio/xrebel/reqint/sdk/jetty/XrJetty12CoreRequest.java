package com.talnolio.xrebel.reqint.sdk.jetty;

/**
 * Lets the response be attached to a Jetty 12 core request before request integration starts.
 */
public interface XrJetty12CoreRequest {

    /**
     * Called with the response before any request listener is fired.
     */
    void __xr__setResponse(Object response);
}
