/*
 * Gives a stack trace builder for the current point of execution. When TraceLog yields a call
 * tree, the builder reads a snapshot of that tree; otherwise it reads the thread's live stack.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceLog;

/**
 * Looks up call tree tracked inside TraceLog. If none is found, returns the current thread's stack.
 */
@Singleton
public class TraceLogStackProvider implements StackProvider {
  private final IOQueryStackTraceMassager massager;

  @Inject
  public TraceLogStackProvider(IOQueryStackTraceMassager massager) {
    this.massager = massager;
  }

  @Override
  public StackTraceBuilder getStackTrace() {
    CallTraceTree tree = currentTraceTree();
    if (tree == null) {
      return new ArrayStackTraceBuilder(Thread.currentThread().getStackTrace(), massager);
    } else {
      // The tree is passed along with its snapshot because frame names come from the tree's method
      // registry and root method info.
      return new SnapshotStackTraceBuilder(tree.takeSnapshot(), tree);
    }
  }

  protected CallTraceTree currentTraceTree() {
    TraceLog trace = TraceLog.getInstance();
    // Null both when there is no TraceLog instance and when it has no tree; either way
    // getStackTrace falls back to the array-based builder.
    return trace != null ? trace.getTraceTree() : null;
  }

}
