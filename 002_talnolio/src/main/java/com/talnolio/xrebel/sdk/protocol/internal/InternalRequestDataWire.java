/*
 * Wraps a public RequestDataWire with extra data: the raw call tree, HTTP queries paired with
 * their sub-requests, an async trace and the asyncParent flag. The flag is final, so it changes
 * only by building a new instance.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;

import java.util.List;

public class InternalRequestDataWire {
    @Nullable public final CallTraceNodeData rawTrace;
    @Nullable public final List<InternalHttpIOQueryData> internalHttpQueries;
    public final RequestDataWire request;
    public final boolean asyncParent;
    public final StackNodeData asyncTrace;
    
    private InternalRequestDataWire() {
        this.rawTrace = null;
        this.internalHttpQueries = null;
        this.request = null;
        this.asyncParent = false;
        this.asyncTrace = null;
    }
    
    /**
     * This constructor always sets asyncParent to false.
     */
    public InternalRequestDataWire(
        CallTraceNodeData rawTrace,
        List<InternalHttpIOQueryData> internalHttpQueries,
        RequestDataWire request,
        StackNodeData asyncTrace
    ) {
        this.rawTrace = rawTrace;
        this.internalHttpQueries = internalHttpQueries;
        this.request = request;
        this.asyncParent = false;
        this.asyncTrace = asyncTrace;
    }
    
    /**
     * Copies each reference from derivedRequest and sets only asyncParent, so both instances share
     * the same trace, list and request objects. A null derivedRequest throws NullPointerException.
     */
    public InternalRequestDataWire(InternalRequestDataWire derivedRequest, boolean asyncParent) {
        this.rawTrace = derivedRequest.rawTrace;
        this.internalHttpQueries = derivedRequest.internalHttpQueries;
        this.request = derivedRequest.request;
        this.asyncParent = asyncParent;
        this.asyncTrace = derivedRequest.asyncTrace;
    }

    @Override
    public String toString() {
        // Only request is printed, so two instances with the same request print alike.
        return "InternalRequestDataWire [request=" + request + "]";
    }
}
