/*
 * Immutable ids and flags linking a context to a parent and root; async contexts copy their
 * parent's instance.
 */
package com.talnolio.xrebel.sdk.collectors;

import java.util.UUID;

public class RemoteInfo {
    public final UUID parentId;
    public final UUID rootId;
    public final boolean traceEnabled;
    public final boolean parentIsLocal;

    RemoteInfo() {
        this(null, null, false, false);
    }

    /**
     * parentIsLocal precedes traceEnabled, unlike the field order.
     */
    public RemoteInfo(UUID parentId, UUID rootId, boolean parentIsLocal, boolean traceEnabled) {
        this.parentId = parentId;
        this.rootId = rootId;
        this.parentIsLocal = parentIsLocal;
        this.traceEnabled = traceEnabled;
    }

    public boolean xrebelConfigured() {
        return parentId != null;
    }    
}
