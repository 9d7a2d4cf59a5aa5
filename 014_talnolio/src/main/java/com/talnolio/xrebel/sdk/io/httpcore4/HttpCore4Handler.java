package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;

/**
 * Each implementation of this interface is a handler that can add data from
 * HttpRequests into the XRebelData.
 */
public interface HttpCore4Handler {

    /**
     * Tells if the handler can handle the request
     *
     * @param request
     * @return
     */
    boolean accepts(XrIoHttpRequest request);

    /**
     * Invoked to add additional data into the XRebelData
     *
     * @param request
     */
    void handle(XrIoHttpRequest request);
}
