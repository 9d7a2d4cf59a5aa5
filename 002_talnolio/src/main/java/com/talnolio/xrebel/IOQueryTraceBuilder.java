/*
 * Builds a call tree from the captured stack traces of a request's IO queries, so each query sits
 * under the chain of methods that issued it. addQueries threads each query's frames, outermost
 * first, into one StackTreeNode tree that merges frames by class and method name. buildTree then
 * converts the first top-level node into StackNode objects. The builder keeps no per-request
 * state, only the injected massager that picks where each stack starts.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@Singleton
public class IOQueryTraceBuilder implements ProtocolConverter {

  private static final Logger log = LoggerFactory.getLogger("IO");

  private final IOQueryStackTraceMassager stackTraceMassager;

  @Inject
  public IOQueryTraceBuilder(IOQueryStackTraceMassager stackTraceMassager) {
    this.stackTraceMassager = stackTraceMassager;
  }

  public TraceResult createTraceFilter(RequestContext requestContext, CollectorContext currentContext) {
    // Returns null when no query contributed a frame, including when the request has no IO
    // queries.
    StackNode tree = buildTree(requestContext.getSource(IOQuery.class).getAll());
    return tree == null ? null : new TraceResult(0, tree);
  }

  public StackNode buildTree(Collection<IOQuery> qs) {
    StackTreeNode root = new StackTreeNode(null);
    addQueries(qs, root);
    // The root only gets children once some query has at least one frame at or above its start
    // index.
    if (root.children == null) {
      return null;
    }
    Iterator<StackTreeNode> it = root.children.keySet().iterator();
    StackTreeNode firstRoot = it.next();
    // When queries start in different outermost frames, an error is logged and only the first
    // child in HashMap iteration order is converted, so the other branches are not part of the
    // result.
    if (it.hasNext()) {
      log.error("More than 1 children in trace tree, using synthetic root: " + firstRoot.children);
    }
    StackNode nd = toStackNode(firstRoot);

    return nd;
  }

  private void addQueries(Collection<IOQuery> qs, StackTreeNode tree) {
    for (IOQuery iq : qs) {
      StackTraceElement[] stack = iq.stackBuilder.get();
      StackInfoAt ormInfo = iq.stackInfo;
      // Java stack arrays put the innermost frame at index 0, so frames below this start index are
      // left out of the tree.
      int index = stackTraceMassager.getStackStart(stack);
      StackTreeNode curNode = tree;
      // Walking from the outermost frame down builds one path per query; for frames [Dao.query,
      // Service.load, Servlet.doGet] and start index 1 the path is Servlet.doGet then
      // Service.load, and the query id goes on Service.load.
      for (int i = stack.length - 1; i >= index; i--) {
        StackTraceElement ste = stack[i];
        curNode = curNode.getOrAddChild(ste);
        // Nodes are shared between queries, so a later query whose ORM info matches the same frame
        // overwrites the ormId set by an earlier one.
        markOrmId(ormInfo, curNode, ste);
      }
      curNode.addQueryId(iq.queryId);
    }
  }

  private void markOrmId(StackInfoAt ormIOQueryInfo, StackTreeNode node, StackTraceElement ste) {
    if (ormIOQueryInfo != null && ormIOQueryInfo.className.equals(ste.getClassName()) && ormIOQueryInfo.methodName.equals(ste.getMethodName())) {
      node.ormId = ormIOQueryInfo.info.ormId;
    }
  }

  private StackNode toStackNode(StackTreeNode stn) {
    ClassName cn = new ClassName(stn.stackElement.getClassName());
    // The StackNode gets fixed constant values for the fields this builder does not measure;
    // traces is set only when the node has children, and child order follows HashMap iteration
    // order.
    StackNode sn = new StackNode(-1, cn.packageName, cn.simpleName, stn.stackElement.getMethodName(), stn.stackElement.getFileName(), 0, 0, true, stn.queryIds, stn.ormId, null, null, false);
    if (stn.children != null) {
      sn.traces = new ArrayList<StackNode>(stn.children.size());
      for (StackTreeNode n : stn.children.keySet()) {
        StackNode tree = toStackNode(n);
        sn.traces.add(tree);
      }
    }
    return sn;
  }

  @Override
  public Object toProtocolObject(Object object, CollectorContext currentContext) {
    return createTraceFilter((RequestContext) object, currentContext);
  }
}
