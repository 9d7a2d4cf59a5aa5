/*
 * Links IO queries to trace nodes: when a query registers, the current trace node is remembered,
 * and when it finishes, its id is added to that node. If no node was remembered, the node current
 * at finish is used. ORM queries go straight to the current trace tree.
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

/**
 * The purpose of the class is to both keep track of executed IO-operations and at the same time bind them
 * to the calls being traced.
 */
@Singleton
public class IOQueryTraceListener implements IOQueryListener {

  private final CurrentTraceNodes traceNodes;

  /**
   * Weak keys let an entry go once its query is no longer referenced elsewhere, even if
   * finishQuery never ran; the synchronized wrapper serves callers on different threads.
   */
  private Map<IOQuery, CallTraceNodeImpl> queryNodes = Collections.synchronizedMap(new WeakHashMap<IOQuery, CallTraceNodeImpl>());

  @Inject
  public IOQueryTraceListener(CurrentTraceNodes traceNodes) {
    this.traceNodes = traceNodes;
  }

  @Override
  public void registerQuery(IOQuery query) {
    // Outside a trace this stores null, which finishQuery then treats as no node.
    queryNodes.put(query, traceNodes.currentTraceNode());
  }

  @Override
  public void finishQuery(IOQuery query) {
    // Removing the entry here keeps each query mapped only until it finishes.
    CallTraceNodeImpl node = queryNodes.remove(query);
    if (node == null) {
      node = traceNodes.currentTraceNode();
    }
    if (node != null) {
      node.addIOQuery(query.queryId);
    }
  }

  @Override
  public void registerOrm(OrmContext c) {
    final TraceContext traceContext = (TraceContext) CurrentSinks.get(ContextType.TRACE);
    // Without a trace context on this thread the ORM query is not recorded.
    if(traceContext != null) {
      traceContext.traceTree.addOrmQuery(c.stackInfo.info.ormId);
    }
  }
}
