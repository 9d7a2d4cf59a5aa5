/*
 * Pairs an HTTP IO query with the internal request data of a sub-request, and since
 * InternalRequestDataWire holds a list of these pairs, requests can nest inside requests.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.sdk.protocol.HttpIOQueryData;

public class InternalHttpIOQueryData {
    public final HttpIOQueryData query;
    public final InternalRequestDataWire internalSubRequest;
    
    private InternalHttpIOQueryData() {
        this.query = null;
        this.internalSubRequest = null;
    }
    
    public InternalHttpIOQueryData(HttpIOQueryData query, InternalRequestDataWire internalSubRequest) {
        this.query = query;
        this.internalSubRequest = internalSubRequest;
    }
}
