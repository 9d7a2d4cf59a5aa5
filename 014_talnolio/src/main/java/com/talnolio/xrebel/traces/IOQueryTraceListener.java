/*
 * Ties each IO query to the call-trace node that was current on the thread when the query was
 * registered, and on finish records the query id on that node.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.bundled.com.google.common.collect.MapMaker;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.concurrent.ConcurrentMap;

@Singleton
public class IOQueryTraceListener implements IOQueryListener {
  /**
   * Weak keys let the garbage collector drop queries that never finish, so they do not keep their
   * trace nodes alive.
   */
  private ConcurrentMap<IOQuery, CallTraceNode> queryNodes = new MapMaker().weakKeys().makeMap();

  public void registerQuery(IOQuery query) {
    CallTraceNode traceNode = currentTraceNode();
    if (traceNode != null) {
      queryNodes.put(query, traceNode);
    }
  }

  public void finishQuery(IOQuery query) {
    CallTraceNode traceNode = queryNodes.remove(query);
    // A query registered without a trace context, or whose entry was collected, falls back to the
    // node current at finish time; with no context then either, its id is dropped.
    if (traceNode == null) {
      traceNode = currentTraceNode();
    }
    if (traceNode != null) {
      traceNode.addIOQueryId(query.queryId);
    }
  }

  /**
   * This rendition's trace tree holds no ORM query (TraceTreeBuilder gives every StackNode a null
   * ormQuery), so there is nothing to attach.
   */
  public void registerOrm(OrmContext orm) {
  }

  private CallTraceNode currentTraceNode() {
    TraceContext traceCtx = (TraceContext) CurrentSinks.get(ContextType.TRACE);
    return (traceCtx != null) ? traceCtx.traceTree.currentOrRoot() : null;
  }
}
