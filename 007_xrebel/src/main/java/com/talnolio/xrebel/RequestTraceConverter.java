/*
 * Builds a call tree for a request from the captured stack of each IO query it made. Each stack is
 * walked from its outermost frame inward, and frames with the same class and method share tree
 * nodes. Each query's id is attached to the node of its innermost kept frame. The tree is then
 * copied into StackNode objects and wrapped in a TraceResult.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@Singleton
public class RequestTraceConverter implements RequestConverter {

    private static final Logger log = LoggerFactory.getLogger("IO");

    private final IOQueryStackTraceMassager massager;

    @Inject
    public RequestTraceConverter(IOQueryStackTraceMassager massager) {
        this.massager = massager;
    }

    public TraceResult buildTraceResult(RequestContext context) {
        StackNode node = this.buildStackTree(context.getSource(IOQuery.class).getAll());
        return node == null ? null : new TraceResult(0, node);
    }

    public StackNode buildStackTree(Collection<IOQuery> queries) {
        TraceTreeNode treeRoot = new TraceTreeNode(null);
        this.addQueriesToTree(queries, treeRoot);
        
        // No children means no query added a frame, either because there were no queries or
        // because each stack was cut off at its start index; ids left on the synthetic root are
        // then dropped.
        if (treeRoot.children == null) {
            return null;
        }
        
        // Children live in a HashMap, so which top-level child comes first follows hash order, not
        // the order the frames were seen.
        Iterator<TraceTreeNode> childKeys = treeRoot.children.keySet().iterator();
        TraceTreeNode rootCandidate = childKeys.next();
        if (childKeys.hasNext()) {
            // more than one top-level child, only the first one is used
            log.error("More than 1 children in trace tree, using synthetic root: " + rootCandidate.children);
        }
        return this.buildStackNode(rootCandidate);
    }

    private void addQueriesToTree(Collection<IOQuery> queries, TraceTreeNode treeRoot) {
        for (IOQuery query : queries) {
            StackTraceElement[] stack = query.stackBuilder.get();
            StackInfoAt stackInfo = query.stackInfo;
            TraceTreeNode lastNode = treeRoot;

            // Frames below the massager's start index are left out, and walking from the last
            // index down puts the outermost caller at the top of each path. E.g. a stack of length
            // 5 with start 2 adds frames 4, 3 and 2 in that order.
            int stackStart = this.massager.getStackStart(stack);

            for (int i = stack.length - 1; i >= stackStart; i--) {
                StackTraceElement elem = stack[i];
                lastNode = lastNode.getOrAddChild(elem);
                this.applyOrmId(stackInfo, lastNode, elem);
            }

            lastNode.addQueryId(query.queryId);
        }
    }

    /**
     * Every frame on the path whose class and method match the recorded stack info gets the ORM
     * id, and a shared node keeps the id of the last query that matched it.
     */
    private void applyOrmId(StackInfoAt stackInfo, TraceTreeNode lastNode, StackTraceElement elem) {
        if (stackInfo != null) {
            if (stackInfo.className.equals(elem.getClassName())
             && stackInfo.methodName.equals(elem.getMethodName()) ) {
                lastNode.ormId = stackInfo.info.ormId;
            }
        }
    }

    private StackNode buildStackNode(TraceTreeNode treeNode) {
        ClassNameParts classNameParts = new ClassNameParts(treeNode.element.getClassName());
        StackNode newNode = new StackNode(
                -1,
                classNameParts.packageName,
                classNameParts.simpleName,
                treeNode.element.getMethodName(),
                treeNode.element.getFileName(),
                0.0,
                0.0,
                true,
                treeNode.queryIds,
                treeNode.ormId,
                null,
                null, 
                false);

        // Children are converted recursively, so recursion depth equals the longest stack path;
        // traces is assigned only for nodes with children.
        if (treeNode.children != null) {
            newNode.traces = new ArrayList<StackNode>(treeNode.children.size());
            for (TraceTreeNode childNode : treeNode.children.keySet()) {
                newNode.traces.add(this.buildStackNode(childNode));
            }
        }
        return newNode;
    }

    @Override
    public Object toProtocolObject(RequestContext context) {
        return this.buildTraceResult(context);
    }
}
