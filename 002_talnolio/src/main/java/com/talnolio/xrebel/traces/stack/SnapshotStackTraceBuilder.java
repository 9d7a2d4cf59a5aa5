/*
 * Turns a call-trace snapshot into StackTraceElements by resolving each stored method id through
 * the shared MethodInfoRegistry. The id -1 stands for the tree's root method. The constructor
 * copies the snapshot's two frame blocks into a StackSnapshot. Elements are built on the first
 * getStackTraceElements call and cached, while line numbers and the raw id iterator read the
 * snapshot directly.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.ArrayList;
import java.util.List;

public class SnapshotStackTraceBuilder implements StackTraceBuilder {
  private final StackSnapshot snapshot;
  public final RootMethodInfo rootMethod;
  private final MethodInfoRegistry methodRegistry;
  private StackTraceElement[] cachedElements;

  public SnapshotStackTraceBuilder(com.talnolio.xrebel.traces.StackSnapshot taken, CallTraceTree callTree) {
    // The trace tree's snapshots are TracingStackSnapshots: local frames, then the extra frames.
    TracingStackSnapshot s = (TracingStackSnapshot) taken;
    // The local frames become the recent block, limited by localFrameCount; the extra frames
    // become the older block and are used in full.
    this.snapshot = new StackSnapshot(s.frameIds, s.lineNumbers, s.localFrameCount, s.extraFrameIds, s.extraLineNumbers);
    this.rootMethod = callTree.rootMethodInfo;
    this.methodRegistry = MethodInfoRegistry.getInstance();
  }

  @Nonnull
  public StackTraceElement[] getStackTraceElements() {
    if (cachedElements == null) {
      buildElements();
    }
    return cachedElements;
  }

  private void buildElements() {
    // Older frames are added before recent ones, and addFrames reverses each block. For example,
    // older ids [a, b] and recent ids [c, d, e] with recentCount 2 give b, a, d, c.
    List<StackTraceElement> elements = new ArrayList<StackTraceElement>(snapshot.recentCount + snapshot.olderMethodIds.length);
    addFrames(elements, snapshot.olderMethodIds, snapshot.olderLineNumbers, snapshot.olderMethodIds.length);
    addFrames(elements, snapshot.recentMethodIds, snapshot.recentLineNumbers, snapshot.recentCount);
    cachedElements = elements.toArray(new StackTraceElement[elements.size()]);
  }

  private void addFrames(List<StackTraceElement> elements, long[] methodIds, int[] lineNumbers, int count) {
    // frames are oldest first
    for (int i = count - 1; i > -1; i--) {
      MethodInfo mi = getMethodInfo(methodIds[i]);
      // A stored line number of 0 becomes -1, which StackTraceElement treats as unknown.
      elements.add(new StackTraceElement(mi.fqnClassName, mi.methodName, mi.sourceFile, (lineNumbers[i] == 0 ? -1 : lineNumbers[i])));
    }
  }

  @Override
  public MethodInfo getMethodInfo(long methodId) {
    return methodId == -1L ? MethodInfoRegistry.fromRootMethodInfo(rootMethod) : methodRegistry.findMethodInfo(methodId);
  }

  public SnapshotRawStackIterator createRawIterator() {
    return new SnapshotRawStackIterator(snapshot);
  }

  @Override
  public int[] getLineNumbers() {
    // Unlike the elements, line numbers keep stored order and are not reversed: the first
    // recentCount recent entries, then all older ones.
    int[] ints = new int[snapshot.recentCount + snapshot.olderLineNumbers.length];
    System.arraycopy(snapshot.recentLineNumbers, 0, ints, 0, snapshot.recentCount);
    System.arraycopy(snapshot.olderLineNumbers, 0, ints, snapshot.recentCount, snapshot.olderLineNumbers.length);
    return ints;
  }

  @Override
  public PrimitiveLongIterator getRawStack() {
    return createRawIterator();
  }

  @Override
  public StackTraceElement[] get() {
    return getStackTraceElements();
  }
}
