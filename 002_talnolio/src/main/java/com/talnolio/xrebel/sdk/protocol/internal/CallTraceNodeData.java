/*
 * Call-tree node that implements CallTraceNode by returning its own public final fields, and
 * children makes the tree recursive. The getIOQueries accessor carries JsonIgnore, so Jackson
 * emits no property from that getter, while the public fields stay visible.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CallTraceNodeData implements CallTraceNode {

    public final MethodInfo methodInfo;
    public final long executionTime;
    public final long ownTime;
    public final List<UUID> ioQueries;
    public final UUID ormQuery;
    public final JspStackInfo jspInfo;
    public final boolean root;
    public final List<CallTraceNodeData> children;
    
    /**
     * Private no-argument constructor that nulls or zeroes every field; only reflection can call
     * it from outside the class.
     */
    private CallTraceNodeData() {
        this.methodInfo = null;
        this.root = false;
        this.ioQueries = null;
        this.jspInfo = null;
        this.executionTime = 0L;
        this.ownTime = 0L;
        this.children = null;
        this.ormQuery = null;
    }
    
    public CallTraceNodeData(
        MethodInfo methodInfo,
        long executionTime, 
        long ownTime, 
        List<UUID> ioQueries, 
        UUID ormQuery, 
        JspStackInfo jspInfo, 
        boolean root, 
        List<CallTraceNodeData> children
    ) {
        this.methodInfo = methodInfo;
        this.executionTime = executionTime;
        this.ownTime = ownTime;
        this.ioQueries = ioQueries;
        this.ormQuery = ormQuery;
        this.jspInfo = jspInfo;
        this.root = root;
        this.children = children;
    }

    @Override
    public long getExecutionTime() {
        return executionTime;
    }

    @Override
    public long getOwnTime() {
        return ownTime;
    }

    @Override
    public Collection<CallTraceNodeData> children() {
        // A null children list becomes an empty list, so callers can iterate over a leaf without a
        // null check.
        if (children == null) {
            return Collections.emptyList();
        }
        return children;
    }
    
    @JsonIgnore
    @Override
    public List<UUID> getIOQueries() {
        return ioQueries;
    }

    @Override
    public UUID getOrmQuery() {
        return ormQuery;
    }

    @Override
    public JspStackInfo getJspInfo() {
        return jspInfo;
    }
    
    @Override
    public boolean isRoot() {
        return root;
    }
    
    @Override
    public MethodInfo methodInfo() {
        return methodInfo;
    }
    
    /**
     * Always returns -1L, whatever the node holds; callers that need the method read methodInfo().
     */
    @Override
    public long methodId() {
        return -1L;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a missing methodInfo instead of throwing.
        return String.valueOf(methodInfo);
    }
}
