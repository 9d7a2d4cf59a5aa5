/*
 * Finds the call-trace node for the current thread's trace context, which is registered in
 * CurrentSinks under the TRACE type.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.TraceContext;

@Singleton
public class CallTraceNodeProvider {

    /**
     * Returns the tree's current node, or its root through currentOrRoot. Returns null when no
     * trace context is registered, and callers must handle that.
     */
    public CallTraceNode currentNode() {
        TraceContext currentContext = (TraceContext) CurrentSinks.get(ContextType.TRACE);

        if (currentContext != null) {
            return currentContext.traceTree.currentOrRoot();
        }

        return null;
    }
}
