/*
 * Groups lists of requests, IO statistics and events with an optional bookmark string into one
 * response. Every field is final, and each list is stored as given, without a copy.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;

public final class UpdatesResponse {
    public final List<RequestDataWire> requests;
    public final List<IOStats> stats;
    public final List<MixpanelEvent> events;

    /**
     * Nullable, so a response may carry no bookmark.
     */
    @Nullable
    public final String bookmark;
    
    private UpdatesResponse() {
        this.requests = null;
        this.stats = null;
        this.events = null;
        this.bookmark = null;
    }
    
    public UpdatesResponse(List<RequestDataWire> requests, List<IOStats> stats, List<MixpanelEvent> events, String bookmark) {
        this.requests = requests;
        this.stats = stats;
        this.events = events;
        this.bookmark = bookmark;
    }
}
