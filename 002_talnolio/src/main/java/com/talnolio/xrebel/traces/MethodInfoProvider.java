/*
 * Supplies the method info of the current call-trace node by asking the injected
 * CallTraceNodeProvider for that node.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.MethodInfoSource;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceNodeImpl;

@Singleton
public class MethodInfoProvider implements MethodInfoSource {

    private final CallTraceNodeProvider nodeProvider;

    @Inject
    public MethodInfoProvider(CallTraceNodeProvider nodeProvider) {
        this.nodeProvider = nodeProvider;
    }

    @Override
    public MethodInfo getMethodInfo() {
        // The cast assumes every node handed out is a CallTraceNodeImpl. A null node, as when no
        // trace is active, yields null rather than failing.
        CallTraceNodeImpl node = (CallTraceNodeImpl) nodeProvider.currentNode();
        return node == null ? null : node.methodInfo();
    }

}
