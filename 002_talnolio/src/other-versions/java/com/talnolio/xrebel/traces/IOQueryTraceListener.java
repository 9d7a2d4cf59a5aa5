/*
 * Links IO and ORM queries to call-trace nodes. A query is mapped to the node that is current when
 * it is registered. When the query finishes, its id is added to that node, or to the node current
 * at finish time if there is no mapping. ORM ids go straight into the current trace tree.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.traces.CallTraceNodeImpl;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Singleton
public class IOQueryTraceListener implements IOQueryListener {

  private final CallTraceNodeProvider nodeProvider;
  /**
   * Weak keys let an entry disappear once its query is no longer referenced elsewhere, even if it
   * never finishes. The synchronized wrapper lets register and finish run on different threads.
   */
  private Map<IOQuery, CallTraceNodeImpl> queryNodes = Collections.synchronizedMap(new WeakHashMap<IOQuery, CallTraceNodeImpl>());

  @Inject
  public IOQueryTraceListener(CallTraceNodeProvider nodeProvider) {
    this.nodeProvider = nodeProvider;
  }

  @Override
  public void registerQuery(IOQuery query) {
    // With no active trace the stored node is null, so finishQuery falls back to the node that is
    // current at finish time.
    queryNodes.put(query, nodeProvider.currentNode());
  }

  @Override
  public void finishQuery(IOQuery query) {
    CallTraceNodeImpl node = queryNodes.remove(query);
    if (node == null) {
      // not registered: connect the query to the current trace tree position
      node = nodeProvider.currentNode();
    }

    if (node != null) {
      node.addIOQuery(query.queryId);
    }

  }

  @Override
  public void registerOrm(OrmContext context) {
    TraceContext traceContext = (TraceContext) CurrentSinks.get(ContextType.TRACE);
    // ORM contexts seen outside any trace are dropped.
    if (traceContext != null) {
      traceContext.traceTree.addOrmQuery(context.stackInfo.info.ormId);
    }
  }
}
