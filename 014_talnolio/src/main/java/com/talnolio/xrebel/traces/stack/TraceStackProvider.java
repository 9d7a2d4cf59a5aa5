/*
 * Picks where a stack snapshot comes from. While a trace tree exists and the primary collector
 * context is present and not stopped, the tree takes the snapshot; otherwise the thread's own
 * stack is wrapped in a StackTraceSnapshot.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

/**
 * Provides access to the stack. For {@link CallTraceTree} returns lightweight snapshots.
 */
@Singleton
public class TraceStackProvider implements StackProvider {

  private final TraceLog traceLog;
  
  @Inject
  public TraceStackProvider(TraceLog traceLog) {
    this.traceLog = traceLog;
  }

  @Override
  public StackSnapshot getStackSnapshot() {
    // traceLog may be null, in which case the thread stack is used directly.
    if (traceLog != null) {
      CallTraceTree traceTree = traceLog.getTraceTree();
      CollectorContext context = CurrentSinks.getPrimaryContext();
      // A stopped context uses the thread stack even when a tree exists.
      if (traceTree != null && context != null && !context.isStopped()) {
        return traceTree.takeSnapshot();
      }
    }
    
    // no active trace - fall back to the current thread's stack trace
    return new StackTraceSnapshot(Thread.currentThread().getStackTrace());
  }
}
