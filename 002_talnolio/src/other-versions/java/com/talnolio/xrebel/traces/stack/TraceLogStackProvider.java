/*
 * Gives a stack builder for the calling thread. It prefers a snapshot of the current call-trace
 * tree and falls back to the live thread stack when there is no trace log or tree.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.traces.CallTraceTreeImpl;
import com.talnolio.xrebel.sdk.traces.TraceLog;

@Singleton
public class TraceLogStackProvider implements StackProvider {
  private final IOQueryStackTraceMassager massager;

  @Inject
  public TraceLogStackProvider(IOQueryStackTraceMassager io) {
    massager = io;
  }

  @Override
  public StackTraceBuilder getStackTrace() {
    CallTraceTreeImpl tree = currentCallTraceTree();

    if (tree == null) {
      // fallback to default behavior
      return new LiveStackTraceBuilder(Thread.currentThread().getStackTrace(), massager);
    }

    StackSnapshot snapshot = tree.takeSnapshot();
    return new SnapshotStackTraceBuilder(snapshot, tree);
  }

  /**
   * Returns null when TraceLog has no instance. Because the method is protected, subclasses can
   * supply the tree another way.
   */
  protected CallTraceTreeImpl currentCallTraceTree() {
    TraceLog traceLog = TraceLog.getInstance();

    return traceLog != null ? traceLog.getTraceTree() : null;
  }
}
