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

@Singleton
public class AsyncFutureContextImpl implements AsyncFutureContext {

  private final StackTreeBuilder asyncStarts = new StackTreeBuilder();
  private final AsyncContextFilter defaultMerger = new MergeOnceFilter();

  private final IOManager ioManager;

  /**
   * Records the merge on the context itself. With this filter a context is merged into at most one
   * trace overall.
   */
  private static final class MergeOnceFilter implements AsyncContextFilter {
    @Override
    public boolean wasAlreadyMerged(AsyncCollectorContext async) {
      // The check and the set are not atomic on their own; they run under the lock that filter
      // takes on the top context.
      if (async.merged) {
        return true;
      } else {
        async.merged = true;
        return false;
      }
    }
  }

  @Inject
  public AsyncFutureContextImpl(IOManager ioManager) {
    this.ioManager = ioManager;
  }

  @Override
  public TraceResult filter(TraceResult traceResult, CollectorContext ctx) {
    return filter(traceResult, ctx, defaultMerger);
  }

  @Override
  public TraceResult filter(TraceResult traceResult, CollectorContext ctx, AsyncContextFilter contextWasMerged) {
    if (traceResult == null) return null;
    // Locks the top context while its child tree is walked and merged, so concurrent filters on
    // the same context do not interleave.
    synchronized (ctx) {
      mergeChildContexts(ctx, traceResult.stackNode, 0, contextWasMerged);
    }
    return traceResult;
  }

  private void mergeChildContexts(CollectorContext parent, StackNode host, int excludeFirstFrame, AsyncContextFilter merged) {
    // excludeFirstFrame counts the async levels skipped without their own node. At 0, the parent's
    // frames attach directly under host.
    for (CollectorContext child : parent.childContexts) {
      if (!(child instanceof AsyncCollectorContext)) {
        // ignore all non-async contexts
        continue;
      }

      AsyncCollectorContext asyncChild = (AsyncCollectorContext) child;
      // The filter is consulted before the parent-stack check. The default filter therefore marks
      // a child as merged even when the next check skips it.
      if (!asyncChild.isStarted() || merged.wasAlreadyMerged(asyncChild)) continue;

      StackTraceBuilder parentStack = asyncChild.parentStackTrace;
      // Without a recorded parent stack there is no place in the tree to attach this child.
      if (parentStack.getRawStack() == null) continue;

      // A non-null result means this child's I/O queries produced a subtree rooted at an async
      // start.
      StackNode startNode = asyncStarts.buildTree(ioManager.getAllQueries(asyncChild));
      if (startNode != null) {
        // we managed to find an async start, so use that
        StackNode parentNode = buildParentNodes(host, asyncChild, excludeFirstFrame);
        startNode.hidden = false;
        startNode.asyncStart = true;
        // Merging instead of adding reuses a matching branch under parentNode and moves I/O
        // queries onto it. This child's own children then hang under startNode.
        mergeNode(parentNode, startNode);
        // since we stop at this point then all child contexts automatically belong to this child
        mergeChildContexts(asyncChild, startNode, 0, merged);
      } else if (asyncChild.joined && asyncChild.traceContext != null) {
        // joined contexts get a top method info node too,
        // in order to make the collected stacks consistent
        StackNode merge = buildParentNodes(host, asyncChild, excludeFirstFrame);
        // A joined child without a start node gets a boundary node named after its root method.
        // Repeated merges then find that same node.
        MethodInfo info = MethodInfoRegistry.fromRootMethodInfo(asyncChild.traceContext.traceTree.rootMethodInfo);
        StackNode top = findOrCreateNode(merge, info);
        mergeChildContexts(asyncChild, top, 0, merged);
      } else {
        // The child adds no node itself. Its children attach to the same host with one more parent
        // level to rebuild.
        mergeChildContexts(asyncChild, host, excludeFirstFrame + 1, merged);
      }
    }
  }

  private StackNode buildParentNodes(StackNode host, CollectorContext ctx, int excludeFirstFrame) {
    // Recursion ends when the parent chain runs out, and the host is returned unchanged.
    if (ctx == null) return host;

    // Frames are flagged async when the parent context is itself async.
    boolean async = ctx.parentContext.contextType == ContextType.ASYNC;
    StackTraceBuilder stackBuilder = ctx.parentStackTrace;
    // A negative value matches neither branch and returns host unchanged.
    if (excludeFirstFrame == 0) {
      // we're merging the top level context
      // so all of its frames must be included
      PrimitiveLongIterator iterator = stackBuilder.getRawStack();
      // The top-level context contributes its whole parent stack; -1 boundary ids are skipped
      // inside appendStack.
      host = appendStack(host, stackBuilder, iterator, async);
      host.hidden = false;
    } else if (excludeFirstFrame > 0) {
      // nesting deeper than the top level, parent frames must be included,
      // except for the first frame as that one is already included in the
      // parent's child
      host = buildParentNodes(host, ctx.parentContext, excludeFirstFrame - 1);
      // Ancestors are rebuilt first, one level shallower. In this loop -1 ids become shared
      // boundary nodes, and every frame is flagged async.
      PrimitiveLongIterator iterator = stackBuilder.getRawStack();
      while (iterator.hasNext()) {
        long methodId  = iterator.next();
        if (methodId == -1) {
          // boundary between multiple top level contexts, special
          MethodInfo info = stackBuilder.getMethodInfo(methodId);
          host = findOrCreateNode(host, info);
        } else {
          host = appendFrame(host, stackBuilder, methodId, true);
        }
      }
      host.hidden = false;
    }
    return host;
  }

  private StackNode findOrCreateNode(StackNode host, MethodInfo info) {
    // Reuses an existing boundary sibling of the same class and method, so repeated merges add no
    // duplicate top nodes.
    if (host.traces != null) {
      for (StackNode sibling : host.traces) {
        // it is a top method info if
        // - it is a boundary id
        // - is considered an async start
        // - same class and method name
        if (matchesAsyncStart(info, sibling)) return sibling;
      }
    }
    StackNode node = newNode(-1L, info, true);
    node.asyncStart = true;
    node.hidden = false;
    tracesOf(host).add(node);
    return node;
  }

  private boolean matchesAsyncStart(MethodInfo info, StackNode sibling) {
    return sibling.methodId == -1
      && java.util.Objects.equals(sibling.asyncStart, Boolean.TRUE)
      && java.util.Objects.equals(sibling.className, info.className)
      && java.util.Objects.equals(sibling.methodName, info.methodName);
  }

  private StackNode appendStack(StackNode host,
                                StackTraceBuilder stackBuilder,
                                PrimitiveLongIterator iterator,
                                /* contextType */ boolean async) {
    while (iterator.hasNext()) {
      long methodId = iterator.next();
      // -1 boundary ids are dropped here, unlike the nested branch of buildParentNodes, which
      // turns them into nodes.
      if (methodId == -1) {
        // only need to consider regular methods, should not encounter other type of frames
      } else {
        host = appendFrame(host, stackBuilder, methodId, /* async node? */ async);
      }
    }
    return host;
  }

  private StackNode appendFrame(StackNode host,
                                StackTraceBuilder stackBuilder,
                                long methodId,
                                /* contextType */ boolean async) {
    // The lookup requires a null asyncStart on the sibling, so async start nodes are never reused
    // as plain frames.
    StackNode node = findTrace(host, null, methodId);
    if (node != null) return node;
    MethodInfo info = stackBuilder.getMethodInfo(methodId);
    // The async flag is inherited from the host, so every frame below an async node is async too.
    node = newNode(methodId, info, async || Boolean.TRUE.equals(host.async));
    tracesOf(host).add(node);
    // A node with one child stays as it was. Adding a second child reveals the host and the new
    // child, while the earlier child keeps its flag.
    if (host.traces.size() > 1) {
      // more than one child exists, so this host and child both must be visible
      host.hidden = false;
      node.hidden = false;
    }
    return node;
  }

  /**
   * @param methodId method id
   * @param info method info
   * @param asyncTrace as false everywhere except with async trace merging (true is a async context)
   */
  private StackNode newNode(long methodId, MethodInfo info, boolean asyncTrace) {
    // asyncTrace is the only caller-controlled flag; callers set visibility afterwards where
    // needed.
    return new StackNode(methodId,
                         info.packageName,
                         info.className,
                         info.methodName,
                         info.sourceFile,
                         0, 0,
                         true,
                         null,
                         null,
                         MethodOfInterestType.NONE,
                         null,
                         asyncTrace);
  }

  private StackNode findMatchingNode(StackNode host, StackNode node) {
    // A match must agree on methodId, asyncStart, package, class and method name.
    StackNode sibling = findTrace(host, node.asyncStart, node.methodId);
    if (sibling != null && sameMethod(sibling, node)) return sibling;
    return null;
  }

  private boolean sameMethod(StackNode sibling, StackNode node) {
    return java.util.Objects.equals(sibling.packageName, node.packageName)
      && java.util.Objects.equals(sibling.className, node.className)
      && java.util.Objects.equals(sibling.methodName, node.methodName);
  }

  private StackNode findTrace(StackNode host, Boolean asyncStart, long methodId) {
    if (host.traces != null) {
      for (StackNode sibling : host.traces) {
        if (sibling.methodId == methodId && java.util.Objects.equals(sibling.asyncStart, asyncStart)) {
          return sibling;
        }
      }
    }
    return null;
  }

  private void mergeNode(StackNode host, StackNode node) {
    // When there is no match, the whole subtree is attached as it is, including its own ioQueries.
    StackNode match = findMatchingNode(host, node);
    if (match != null) {
      mergeIoQueries(node, match);
      // match in host found, merge will attempt to continue on.
      // this assumes that there is only one child node
      // that could match at a time.
      if (node.traces != null) {
        for (StackNode grandChild : node.traces) {
          mergeNode(match, grandChild);
        }
      }
    } else {
      // no match found, so simply attach this node
      // to the host as a new branch and let the children
      // follow
      tracesOf(host).add(node);
    }
  }

  private void mergeIoQueries(StackNode child, StackNode parent) {
    if (child.ioQueries != null) {
      // The list is created only when there is something to add, so ioQueries stays null when
      // nothing was merged.
      if (parent.ioQueries == null) parent.ioQueries = new ArrayList<>(1);
      parent.ioQueries.addAll(child.ioQueries);
    }
  }

  private List<StackNode> tracesOf(StackNode host) {
    // Child lists are created lazily; elsewhere a null traces field is read as "no children".
    if (host.traces == null) host.traces = new ArrayList<StackNode>();
    return host.traces;
  }

}
