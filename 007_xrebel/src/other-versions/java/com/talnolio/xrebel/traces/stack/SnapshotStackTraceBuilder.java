/*
 * Turns a stack snapshot of method ids and line numbers into StackTraceElement objects, resolving
 * each id through the tree's method registry or, for the root, through its root method info.
 * buildStackTrace builds the array on first use and returns the cached one after that. The same
 * snapshot also backs the raw id iterator and getLineNumbers.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.traces.CallTraceTreeImpl;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds StackTraceElements from a call tree snapshot.
 */
public class SnapshotStackTraceBuilder implements StackTraceBuilder {
  private final StackSnapshot snapshot;
  public final RootMethodInfo rootMethodInfo;

  private final MethodInfoRegistry methodRegistry;

  private StackTraceElement[] cachedStack;

  public SnapshotStackTraceBuilder(StackSnapshot snapshot, CallTraceTreeImpl tree) {
    this.snapshot = snapshot;
    this.rootMethodInfo = tree.rootMethodInfo;
    methodRegistry = tree.getMethodRegistry();
  }

  @Nonnull
  public StackTraceElement[] buildStackTrace() {
    if (cachedStack == null) {
      fillStackTrace();
    }
    return cachedStack;
  }

  /**
   * Extra frames come first, and each array is walked from its end, so methodIds [a, b, c] with
   * depth 3 yield c, b, a after all extra frames.
   */
  private void fillStackTrace() {
    List<StackTraceElement> trace =
        new ArrayList<StackTraceElement>(snapshot.depth + snapshot.extraMethodIds.length);
    // add extra frames first
    addFrames(trace, snapshot.extraMethodIds, snapshot.extraLineNumbers, snapshot.extraMethodIds.length);

    addFrames(trace, snapshot.methodIds, snapshot.lineNumbers, snapshot.depth);

    cachedStack =
        trace.toArray(new StackTraceElement[trace.size()]);
  }

  private void addFrames(List<StackTraceElement> trace, long[] ids, int[] lines, int end) {
    // getMethodInfo's result is used without a null check, so every id in the snapshot must
    // resolve; a stored line of 0 becomes -1.
    for (int i = end - 1; i > -1; i--) {
      long methodId = ids[i];
      // snapshots hold method ids, so names are looked up from the registry
      MethodInfo methodInfo = getMethodInfo(methodId);

      trace.add(new StackTraceElement(methodInfo.fqnClassName, methodInfo.methodName,
          methodInfo.sourceFile, lines[i] == 0?-1:lines[i]));
    }
  }

  @Override
  public MethodInfo getMethodInfo(long methodId) {
    return methodId == -1 // -1 signals the root method
        ? MethodInfoRegistry.fromRootMethod(rootMethodInfo)
        : methodRegistry.get(methodId);
  }

  public SnapshotRawStackIterator createRawIterator() {
    return new SnapshotRawStackIterator(snapshot);
  }

  @Override
  public int[] getLineNumbers(){
    // Unlike buildStackTrace, lines keep their recorded order with the main stack first; e.g.
    // depth 2 and one extra line give lines[0..1] from lineNumbers and lines[2] from
    // extraLineNumbers.
    int [] lines = new int[snapshot.depth + snapshot.extraLineNumbers.length];
    System.arraycopy(snapshot.lineNumbers, 0, lines, 0, snapshot.depth);
    System.arraycopy(snapshot.extraLineNumbers, 0, lines, snapshot.depth, snapshot.extraLineNumbers.length);
    return lines;
  }

  @Override
  public PrimitiveLongIterator getRawStack() {
    return createRawIterator();
  }

  @Override
  public Object get() {
    return buildStackTrace();
  }
}
