package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.async.AsyncCollectorContext;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * @see AsyncTraceMerger
 */
@Singleton
public class AsyncStackMerger implements AsyncTraceMerger {

  private final StackNodeRegistry registry = new StackNodeRegistry();

  // allow only one merge per context
  private final AsyncCollectorFilter filter = new MergeOnceFilter();
  private final IOManager ioManager;

  @Inject
  public AsyncStackMerger(IOManager ioManager) {
    this.ioManager = ioManager;
  }

  @Override
  public TraceResult mergeAsyncTraces(TraceResult result, CollectorContext context) {
    if (result == null) {
      return null;
    }
    // Locks the context so its child list and the merged flags are not changed by a concurrent
    // merge.
    synchronized (context) {
      mergeChildContexts(context, result.node, 0, filter);
    }
    return result;
  }

  @Override
  public TraceResult mergeAsyncTracesWithFilter(TraceResult result, CollectorContext context, AsyncCollectorFilter filter) {
    if (result == null) {
      return null;
    }
    synchronized (context) {
      mergeChildContexts(context, result.node, 0, filter);
    }
    return result;
  }

  private void mergeChildContexts(CollectorContext context, StackNode node, int depth, AsyncCollectorFilter filter) {
    for (CollectorContext c : context.childContexts) {
      if (!(c instanceof AsyncCollectorContext)) {
        continue;
      }
      AsyncCollectorContext childContext = (AsyncCollectorContext)c;
      // A child is skipped when it has not started, when the filter accepts it (with the default
      // filter, already merged), or when it has no parent stack to attach under.
      if (!childContext.isStarted() ||
          filter.accepts(childContext) ||
          childContext.parentStackTrace.getRawStack() == null) {
        continue;
      }

      // A child with an IO root tree has that tree grafted under its async path; a joined child
      // gets a synthetic root node instead; anything else is searched through with the depth
      // raised by one.
      StackNode rootStackTrace = registry.getRootNode(ioManager.getIoData(childContext));
      if (rootStackTrace != null) {
        // Build the async path to an existing node that is not IO
        StackNode parent = attachAsyncPath(node, childContext, depth);

        // Merge the sub-tree into the existing tree
        rootStackTrace.hidden = false;
        rootStackTrace.asyncStart = true;
        mergeNode(parent, rootStackTrace);
        mergeChildContexts(childContext, rootStackTrace, 0, filter);
      } else if (childContext.joined && childContext.traceContext != null) {
        // The thread has been joined, so the CollectorContext is merged into the parent.
        StackNode parent = attachAsyncPath(node, childContext, depth);

        // Create a synthetic root node
        StackNode root = findOrCreateChildNode(parent, MethodInfoRegistry.fromRootMethodInfo(childContext.traceContext.traceTree.rootMethodInfo));
        mergeChildContexts(childContext, root, 0, filter);
      } else {
        // The child left no node of its own, so its children attach one level further from the
        // current node and must rebuild the skipped parent's path.
        mergeChildContexts(childContext, node, depth+1, filter);
      }
    }
  }

  /**
   * Builds async method node paths between the async root of a context and the the node.
   *
   * @param node the node to attach the paths to
   * @param context the async context
   * @param depth the depth to attach from
   * @return the closest traces node in the tree to attach the context root to
   */
  private StackNode attachAsyncPath(StackNode node, CollectorContext context, int depth) {
    // Depth counts how many ancestor contexts still need their parent stacks appended before this
    // context's own stack; at depth 0 only this context's full stack is appended.
    if (context == null) {
      return node;
    }
    boolean async = context.parentContext.contextType == ContextType.ASYNC;
    // Build async trace node path
    StackNode parent = node;
    StackTraceBuilder parentStackTrace = context.parentStackTrace;
    if (depth == 0) {
        // Append the full stack from the async root
        parent = appendRawStack(parent, parentStackTrace, parentStackTrace.getRawStack(), async);
        parent.hidden = false;
    } else if (depth > 0) {
        // Walk upwards to find the next parent
        parent = attachAsyncPath(parent, context.parentContext, depth - 1);
        // Append the parent root, this will update the parent node as well
        PrimitiveLongIterator rawStack = parentStackTrace.getRawStack();
        while (rawStack.hasNext()) {
          long methodId = rawStack.next();
          // -1 marks an async boundary, which becomes a shared marker node rather than a frame.
          if (methodId == -1L) {
            // Add the async boundary
            parent = findOrCreateChildNode(parent, parentStackTrace.getMethodInfo(methodId));
          } else {
            parent = findOrCreateFrame(parent, parentStackTrace, methodId, true);
          }
        }
        parent.hidden = false;
    }
    return parent;
  }

  /**
   * Reuses a boundary node with the same class and method name so repeated merges do not duplicate
   * markers.
   */
  private StackNode findOrCreateChildNode(StackNode node, MethodInfo methodInfo) {
    // First find an existing async boundary node
    if (node.traces != null) {
      for (StackNode child : node.traces) {
        if (matchesAsyncMarker(methodInfo, child)) {
          return child;
        }
      }
    }

    // Create a new async boundary node
    StackNode asyncChild = newStackNode(-1L, methodInfo, true);
    asyncChild.asyncStart = true;
    asyncChild.hidden = false;
    getOrCreateTraces(node).add(asyncChild);
    return asyncChild;
  }

  private boolean matchesAsyncMarker(MethodInfo methodInfo, StackNode child) {
    return child.methodId == -1L &&
       java.util.Objects.equals(child.asyncStart, Boolean.TRUE) && // should only match async boundary node
      java.util.Objects.equals(child.packageName, methodInfo.packageName) &&
      java.util.Objects.equals(child.className, methodInfo.className) &&
      java.util.Objects.equals(child.methodName, methodInfo.methodName);
  }

  /**
   * Merges the full stack to the node.
   *
   * @param node the node to append to
   * @param rawStack the raw stack from the frame
   * @param async whether the stack is part of an async frame
   */
  private StackNode appendRawStack(StackNode node, StackTraceBuilder stack, PrimitiveLongIterator rawStack, boolean async) {
    StackNode parent = node;
    while (rawStack.hasNext()) {
      long methodId = rawStack.next();
      // Boundaries are dropped here because the caller has already linked this stack to its parent
      // node.
      if (methodId == -1L) {
        continue; // skip async boundary, we already have a relationship between the parent node
      }

      parent = findOrCreateFrame(parent, stack, methodId, async);
    }
    return parent;
  }

  private StackNode findOrCreateFrame(StackNode parent, StackTraceBuilder stack, long methodId, boolean async) {
    // find existing child node
    StackNode child = findChildByIdAndAsync(parent, null, methodId);
    if (child != null) {
      return child;
    }

    // Child not found, create a new one
    child = newStackNode(methodId, stack.getMethodInfo(methodId), async || Boolean.TRUE.equals(parent.async));
    getOrCreateTraces(parent).add(child);

    // once the parent has more than one child, both are made visible
    if (parent.traces.size() > 1) {
      parent.hidden = false;
      child.hidden = false;
    }
    return child;
  }

  private StackNode newStackNode(long methodId, MethodInfo methodInfo, boolean async) {
    return new StackNode(methodId, methodInfo.packageName, methodInfo.className, methodInfo.methodName, methodInfo.sourceFile, 0D, 0D, true, null, null, MethodOfInterestType.NONE, null, async);
  }

  /**
   * Finds a matching child in the tree and returns it if found.
   *
   * @param node the control node to match to
   * @param treeNode the node to find the match for
   * @return the child node or <code>null</code>
   */
  private StackNode findMatchingChild(StackNode node, StackNode treeNode) {
    // Matching needs the same id and asyncStart and also the same package, class and method names.
    StackNode child = findChildByIdAndAsync(node, treeNode.asyncStart, treeNode.methodId);
    // Verify that the method names match as well
    if (child != null && isSameMethod(child, treeNode)) {
      return child;
    }
    return null;
  }

  private boolean isSameMethod(StackNode child, StackNode treeNode) {
    return (java.util.Objects.equals(child.packageName, treeNode.packageName) &&
              java.util.Objects.equals(child.className, treeNode.className) &&
              java.util.Objects.equals(child.methodName, treeNode.methodName));
  }

  private StackNode findChildByIdAndAsync(StackNode parent, Boolean async, long methodId) {
    if (parent.traces != null) {
      for (StackNode child : parent.traces) {
        if (child.methodId == methodId && java.util.Objects.equals(child.asyncStart, async)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Descends through matching nodes and attaches the first unmatched subtree as a whole, so leaves
   * end up under the deepest common parent.
   */
  private void mergeNode(StackNode control, StackNode treeNode) {
    StackNode child = findMatchingChild(control, treeNode);
    // If a matching child is found, recurse for all it's child nodes. This will make sure leaf nodes of treeNode are added
    // to the lowest matching parent node
    if (child != null) {
      mergeIoQueries(treeNode, child);
      if (treeNode.traces != null) {
        for (StackNode treeChild : treeNode.traces) {
          mergeNode(child, treeChild);
        }
      }
    } else {
      // Add the node as a child here if no matching node is found
      getOrCreateTraces(control).add(treeNode);
    }
  }

  private void mergeIoQueries(StackNode source, StackNode target) {
    // Merge IO queries
    if (source.ioQueries != null) {
      if (target.ioQueries == null) {
        target.ioQueries = new ArrayList<>(1);
      }
      // Source queries are appended, so merging the same node twice duplicates them.
      target.ioQueries.addAll(source.ioQueries);
    }
  }

  private List<StackNode> getOrCreateTraces(StackNode parent) {
    if (parent.traces == null) {
      parent.traces = new ArrayList<>();
    }
    return parent.traces;
  }

  private static final class MergeOnceFilter implements AsyncCollectorFilter {
    @Override
    public boolean accepts(AsyncCollectorContext context) {
      // The first call marks the context and returns false so it merges; every later call returns
      // true so it is skipped.
      if (context.merged) {
        // Ignore contexts which have already been merged once
        return true;
      }
      // Mark the context as merged so that later on merges can be ignored
      context.merged = true;
      return false;
    }
  }
}
