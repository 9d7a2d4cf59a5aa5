/*
 * Converts a filtered trace tree into StackNodeData, copying each node's recorded fields and
 * adding fork and join markers for async contexts whose connection points appear on that node.
 * convertStackNode copies the context's async and moved async context lists into arrays once and
 * passes them down a depth-first recursion.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.async.AsyncConnectionInfo;
import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.AsyncConnectionPointData;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.traces.StackNodeFilterResult;

import java.util.List;
import java.util.UUID;

@Singleton
public class StackNodeConverter implements ProtocolConverter {

  public StackNodeData convertStackNode(StackNodeFilterResult filterResult, final RequestContext requestContext) {
    // Both collections are read once here; every element is later cast to AsyncContext, which
    // these lists must therefore hold.
    return convertNode(filterResult.rootNode, requestContext.asyncContexts.toArray(new RequestContext[0]), requestContext.movedAsyncContexts.toArray(new RequestContext[0]));
  }

  private StackNodeData convertNode(StackNode node, RequestContext[] asyncContexts, RequestContext[] movedAsyncContexts) {
    final List<StackNodeData> children = ListFactory.newList();
    // Children are converted before the node itself; a node without children is sent with null,
    // not an empty list.
    if (node.traces != null) {
      for (StackNode child : node.traces) {
        children.add(this.convertNode(child, asyncContexts, movedAsyncContexts));
      }
    }

    List<AsyncConnectionPointData> asyncConnectionPoints = null;
    // Each point id is matched against every async and moved context, so the work per node grows
    // with points times contexts; the list stays empty, not null, when nothing matches.
    if (node.asyncConnectionPoints != null && !node.asyncConnectionPoints.isEmpty()) {

      asyncConnectionPoints = ListFactory.newList();

      for (UUID pointId : node.asyncConnectionPoints) {

        for (RequestContext requestContext : asyncContexts) {
          AsyncContext context = (AsyncContext)requestContext;
          AsyncConnectionInfo ci = context.getConnectionInfo();

          //if we don't have trace, then this should be the fork else join
          //but join only when async context is finished
          if (ci.forkPoint.id.equals(pointId) && !referencesPoint(ci.joinPoint, node.traces)) {
            asyncConnectionPoints.add(new AsyncConnectionPointData(AsyncConnectionPointData.AsyncType.fork, context.contextId, ci.forkPoint.location));
          } else if (ci.joinPoint != null && ci.joinPoint.id.equals(pointId) && context.isStopped()) {
            asyncConnectionPoints.add(new AsyncConnectionPointData(AsyncConnectionPointData.AsyncType.join, context.contextId, ci.forkPoint.location));
          }
        }

        //send restored/moved contextes to every point
        for (RequestContext requestContext : movedAsyncContexts) {
          AsyncContext context = (AsyncContext)requestContext;
          AsyncConnectionInfo ci = context.getConnectionInfo();
          // Moved contexts get a fork marker at every matching point, with no join or stopped
          // check.
          if (ci.forkPoint.id.equals(pointId)) {
            asyncConnectionPoints.add(new AsyncConnectionPointData(AsyncConnectionPointData.AsyncType.fork, context.contextId, ci.forkPoint.location));
          }
        }
      }

    }

    final StackNodeData result = new StackNodeData(node.packageName, node.className, node.methodName, node.sourceFileName, node.lineNumber, node.cumulativeTime, node.ownTime, node.hidden,
        node.jsp, node.ioQueries, node.asyncTasks, !children.isEmpty() ? children : null, asyncConnectionPoints);

    return result;
  }

  private boolean referencesPoint(AsyncConnectionPoint point, List<StackNode> traces) {
    // Only direct children are searched, not deeper descendants; a null join point or a node
    // without children never counts as referenced.
    if (point == null || traces == null)
      return false;
    for (StackNode stack : traces) {
      if (stack.asyncConnectionPoints != null && stack.asyncConnectionPoints.contains(point.id))
        return true;
    }
    return false;
  }

  @Override
  public Object toProtocolObject(Object input, RequestContext requestContext) {
    return convertStackNode((StackNodeFilterResult)input, requestContext);
  }
}
