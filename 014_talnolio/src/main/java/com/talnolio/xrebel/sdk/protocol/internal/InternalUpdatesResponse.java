/*
 * Wraps a list of request records in one object that Jackson can read from or write to JSON as a
 * response body.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.sdk.protocol.RequestDataWire;

import java.util.List;

public class InternalUpdatesResponse {
    public final List<RequestDataWire> requests;

    // Don't remove. Used by Jackson.
    private InternalUpdatesResponse() {
        this.requests = null;
    }

    public InternalUpdatesResponse(List<RequestDataWire> requests) {
        this.requests = requests;
    }

}
