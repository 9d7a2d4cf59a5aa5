/*
 * Rebuilds a call tree from the stack snapshots of a request's I/O queries. Each non-ORM query
 * walks its frames through TraceTreeNode.getOrAddChild, so queries sharing leading frames share
 * nodes, and its id lands on its last frame; an attached ORM query's id lands on the frame whose
 * class and method match it. The first child of the synthetic root is then converted recursively
 * to StackNodeData.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.util.FqnClassName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@Singleton
public class IoStackConverter implements RequestConverter {

  private static final Logger log = LoggerFactory.getLogger("IO");

  /**
   * Build tree of I/O queries
   */
  public StackNodeData buildStackNode(final RequestContext requestContext) {
    final Collection<IOQuery> ioQueries = requestContext.getElements(IOQuery.class);
    return buildTraceTree(ioQueries);
  }

  private StackNodeData buildTraceTree(final Collection<IOQuery> ioQueries) {

    final TraceTreeNode root = new TraceTreeNode(null);
    this.populateTree(ioQueries, root);

    // Empty input, or input holding only ORM queries, leaves the root without children and yields
    // null.
    if (root.children == null) {
      return null;
    }

    final Iterator<TraceTreeNode> keys = root.children.keySet().iterator();

    // children is a HashMap, so with several top frames the one converted is whichever the map
    // iterates first; the rest are logged and dropped.
    final TraceTreeNode mainNode = keys.next();

    if (keys.hasNext()) {
      log.error("More than 1 children in trace tree, problematic queries: {}", describeQueries(ioQueries));
    }

    final StackNodeData result = toStackNodeData(mainNode);

    return result;
  }

  private void populateTree(Collection<IOQuery> ioQueries, TraceTreeNode node) {
    for (IOQuery ioQuery : ioQueries) {
      // ORM queries are not walked on their own; their ids enter the tree only through the
      // ormQuery field of the queries that carry them.
      if (ioQuery instanceof OrmIOQuery) {
        continue;
      }

      final Iterator<MethodInfo> methods = ioQuery.stack.getMethodInfos();
      final int[] lineNumbers = ioQuery.stack.getLineNumbers();
      int lineIndex = 0;
      TraceTreeNode currentNode = node;
      while (methods.hasNext()) {
        final MethodInfo nextMethod = methods.next();
        // Example: stacks [A.run, B.load] and [A.run, C.save] give root, then A.run, then B.load
        // and C.save as siblings, because nodes match on class and method alone. lineNumbers must
        // hold one entry per yielded frame, in the same order.
        currentNode = currentNode.getOrAddChild(new StackTraceElem(nextMethod.fqnClassName, nextMethod.methodName, nextMethod.sourceFile, lineNumbers[lineIndex++]));
        addOrmQueryId(ioQuery.ormQuery, currentNode, nextMethod);
      }
      currentNode.addQueryId(ioQuery.queryId);
    }
  }

  private void addOrmQueryId(OrmIOQuery ormQuery, TraceTreeNode currentNode, MethodInfo nextMethod) {
    // The hasQueryId check keeps one ORM id from being listed twice on a frame that several
    // queries of the same ORM call pass through.
    if (ormQuery != null &&
        ormQuery.className.equals(nextMethod.fqnClassName) &&
        ormQuery.methodName.equals(nextMethod.methodName) &&
        !currentNode.hasQueryId(ormQuery.queryId)) {
      currentNode.addQueryId(ormQuery.queryId);
    }
  }

  private StackNodeData toStackNodeData(TraceTreeNode rootNode) {
    // FqnClassName splits the frame's class into the package and class names passed below; the
    // line number held in each StackTraceElem is not passed on.
    final FqnClassName name = new FqnClassName(rootNode.stackElement.clazz);
    List<StackNodeData> traces = null;
    // Leaves are sent with null children and null query ids, not empty lists.
    if (rootNode.children != null) {
      traces = new ArrayList<>(rootNode.children.size());
      for (TraceTreeNode node : rootNode.children.keySet()) {
        traces.add(toStackNodeData(node));
      }
    }
    List<String> queryIds = null;
    if (rootNode.queryIds != null) {
      queryIds = new ArrayList<>(rootNode.queryIds.size());
      for (UUID queryId : rootNode.queryIds) {
        queryIds.add(queryId.toString());
      }
    }
    return new StackNodeData(name.packageName, name.className, rootNode.stackElement.method, rootNode.stackElement.file, 0, 0, true, null, queryIds, null, traces, null,
        null);
  }

  private String describeQueries(Collection<IOQuery> ioQueries) {
    final StringBuilder result = new StringBuilder();
    for (IOQuery ioQuery : ioQueries) {
      // Writes one line per query, ORM ones included, naming its type and the class of its stack
      // object.
      result.append(ioQuery.type).append(" (stack type: ").append(ioQuery.stack.getClass()).append(")\n");
    }
    return result.toString();
  }

  @Override
  public Object toProtocolObject(RequestContext context) {
    return buildStackNode(context);
  }
}
