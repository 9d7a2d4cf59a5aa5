/*
 * A read-only view of one node in a call tree, covering its timings, method identity, IO and ORM
 * query links, JSP info and children, so a tree can be walked through this interface alone.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface CallTraceNode {

    long getExecutionTime();

    long getOwnTime();
    
    long methodId();

    boolean isRoot();

    Collection<? extends CallTraceNode> children();
    
    List<UUID> getIOQueries();
    
    UUID getOrmQuery();
    
    JspStackInfo getJspInfo();

    MethodInfo methodInfo();
}
