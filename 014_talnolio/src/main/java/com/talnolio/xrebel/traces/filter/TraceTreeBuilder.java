package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.remote.ExecutionTimeProvider;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.StackNodeResult;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Builds a {@link StackNode} to be sent to the server
 * from a {@link CallTraceNode} taking into account the current
 * {@link TracesConfiguration}.
 */
public class TraceTreeBuilder implements Callable {

    @Nonnull
    private final CallTraceTree tree;

    @Nonnull
    private final TracesConfiguration configuration;

    private final boolean traceEnabled;

    private final ExecutionTimeProvider remoteTraces;

    protected long totalTime;

    public TraceTreeBuilder(@Nonnull TraceContext context, @Nonnull TracesConfiguration configuration, ExecutionTimeProvider remoteTraces) {
        this.tree = context.traceTree;
        this.configuration = configuration;
        this.traceEnabled = context.isTraceEnabled;
        this.remoteTraces = remoteTraces;
    }

    /**
     *
     * @return {@link StackNodeResult} wrapping the built node, which is <code>null</code> if filtered out
     * @throws Exception
     */
    public StackNodeResult build() throws Exception {
        // totalTime must be set before buildNode because every percentage is divided by it.
        this.totalTime = tree.getExecutionTime();
        StackNode node = buildNode(tree.root(), 1.0);
        // The tree is truncated only after the node has been built from it.
        tree.truncate();
        return new StackNodeResult(totalTime,node, traceEnabled);
    }

    /**
     * Builds a {@link StackNode} from a {@link CallTraceNode} recursively taking into acount percentages
     * and configured configuration (thresholds, caps, etc).
     *
     * @param node The source node to copy the information from
     * @param parentPercent Percentage of <code>node</code> and its siblings (node and its siblings add up to parent)
     * @return null if filtered
     */
    protected StackNode buildNode(CallTraceNode node, double parentPercent) {
        //calculates own percentage for each tree node
        double percent = toPercentage(node.getExecutionTime());
        // Time spent in remote calls is taken off own time, floored at zero and never allowed
        // above the node's total percentage.
        double ownPercent = Math.min(percent, toPercentage(Math.max(0, node.getOwnTime() - remoteTraces.getTotalExecutionTime(node.getIOQueryIdList()))));

        // a node is kept if:
        // 1. delta > threshold
        // 2. own > threshold
        // 3. having interesting child.
        StackNode result = null;
        // Children are measured against the nearest kept ancestor, so a dropped node passes its
        // parent's percentage down unchanged.
        double childPercentage = parentPercent;
        MethodOfInterestType type = classify(node, parentPercent, percent, ownPercent);
        // Node should be there if it is interesting
        if (type != MethodOfInterestType.NONE) {
            result = createStackNode(node, percent, ownPercent, type);
            childPercentage = percent;
        }

        List<StackNode> children = buildChildren(node, childPercentage);

        // 4. if any children remain for NONE
        if (result == null && children != null) {
            // create for the sake of relative percentage of children
            result = createStackNode(node, percent, ownPercent, type);
        }

        if (result == null) {
            return null;
        }
        attachChildren(result, children);

        return result;
    }

    private double toPercentage(long time) {
        // A zero or negative total time yields 0 rather than dividing by zero.
        return this.totalTime > 0
               ? time / (double) this.totalTime
               : 0;
    }

    private List<StackNode> buildChildren(CallTraceNode node, double parentPercent) {
        List<StackNode> result = null;

        for (CallTraceNode child : node.children()) {
            StackNode childStackNode = buildNode(child, parentPercent);
            if (childStackNode == null) {
                // filtered out, move on
                continue;
            }
            if (result == null) {
                result = new LinkedList<StackNode>();
            }
            result.add(childStackNode);
        }

        return result;
    }

    private void attachChildren(StackNode result, List<StackNode> children) {
        if (children == null) {
            return;
        }
        result.traces = children;

        for (StackNode child : result.traces) {
            // point each child to its parent
            child.parent = result;
            // mark parent of cumulative delta as such
            markParentOfDelta(result, child);
            // hide a cumulative delta node if it is the only child
            hideDeltaNode(result, child);
        }
    }

    /**
     * Mark parent of cumulative delta as such.
     */
    private void markParentOfDelta(StackNode result, StackNode child) {
        // Only a NONE parent is upgraded; a parent with its own type keeps it.
        if (result.type == MethodOfInterestType.NONE && child.type == MethodOfInterestType.CUMULATIVE_DELTA) {
            result.type = MethodOfInterestType.PARENT_OF_CUMULATIVE_DELTA;
            // make the parent hidden = false, so that parent node will be
            // always visible when cumulative delta button pressed
            result.hidden = false;
        }
    }

    /**
     * Mark cumulative delta nodes that have children as hidden when they are the only child.
     */
    private void hideDeltaNode(StackNode result, StackNode child) {
        if (child.traces != null && child.type == MethodOfInterestType.CUMULATIVE_DELTA) {
            // make hidden true only if parent has only 1 child
            if (result.traces.size() == 1) {
                child.hidden = true;
            }
        }
    }

    private StackNode createStackNode(CallTraceNode node, double percent, double ownPercent, MethodOfInterestType type) {

        MethodInfo methodInfo = node.methodInfo();

        StackNode result = new StackNode(
                node.methodId(),
                methodInfo.packageName,
                methodInfo.className,
                methodInfo.methodName,
                methodInfo.sourceFile,
                roundPercent(percent),
                roundPercent(ownPercent),
                type == MethodOfInterestType.NONE,
                node.getIOQueryIdList(),
                null,
                type,
                node.getJspInfo(),
                null
        );

        return result;
    }

    private double roundPercent(double x) {
        // rounds to 2 digit percentage
        return Math.round(x * 10000.0) / 100.0;
    }

    private MethodOfInterestType classify(CallTraceNode node, double parentPercent, double percent, double ownPercent) {
        // Order sets precedence: root, fork point, async task, own time, cumulative delta, then IO
        // query; the first match wins.
        if (node.isRoot()) {
            return MethodOfInterestType.ROOT;
        }

        if (hasAsyncForkPoint(node)) {
            return MethodOfInterestType.ASYNC_FORK_POINT;
        }

        if (hasAsyncTask(node)) {
            return MethodOfInterestType.ASYNC_TASK;
        }

        if (ownPercent > configuration.filterThreshold) {
            return MethodOfInterestType.OWN_TIME;
        }

        // A cumulative delta needs the node to be above the threshold and to differ from its
        // parent's share by at least the threshold, e.g. threshold 0.05, parent 0.5, node 0.3.
        if (parentPercent - percent >= configuration.filterThreshold && percent > configuration.filterThreshold) {
            return MethodOfInterestType.CUMULATIVE_DELTA;
        }

        if (hasIoQuery(node)) {
            return MethodOfInterestType.IO_QUERY;
        }

        return MethodOfInterestType.NONE;
    }

    private boolean hasIoQuery(CallTraceNode node) {
        return configuration.showAllIo && node.getIOQueryIdList() != null && !node.getIOQueryIdList().isEmpty();
    }

    private boolean hasAsyncTask(CallTraceNode node) {
        return node.getAsyncTaskIdList() != null && !node.getAsyncTaskIdList().isEmpty();
    }

    private boolean hasAsyncForkPoint(CallTraceNode node) {
        if (node.asyncPoints != null && !node.asyncPoints.isEmpty()) {
            for (AsyncConnectionPoint point : node.asyncPoints) {
                if (point.isForkPoint) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<UUID> toTaskIds(List<AsyncConnectionPoint> points) {
        // Null in gives null out, not an empty list.
        if (points == null) {
            return null;
        }
        List<UUID> result = new ArrayList<UUID>(points.size());
        for (AsyncConnectionPoint point : points) {
            result.add(point.taskId);
        }
        return result;
    }

    public Object call() throws Exception {
        return build();
    }
}
