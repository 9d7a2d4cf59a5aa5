/*
 * Records the method calls of one trace as a stack of method ids with start times and line
 * numbers, and turns them into a CallTraceNodeImpl tree. startMethod and endMethod must be called
 * in matching pairs: startMethod pushes a frame and follows an existing child node if one matches,
 * while endMethod pops the frame and charges its time to the node. With live pruning on, nodes for
 * new paths are only created when a method ends and its time is large enough relative to the
 * trace's elapsed time, so short calls get no nodes. takeSnapshot copies the stack, reusing a
 * cached copy of the lower frames while they are unchanged.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.filter.XorShiftRandomSampler;
import com.talnolio.xrebel.traces.stack.StackSnapshot;
import com.talnolio.xrebel.traces.stack.TracingStackSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CallTraceTreeImpl implements CallTraceTree {

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  /**
   * A pruning threshold of -1 turns live pruning off, so every ended method gets a node.
   */
  private static final long LIVE_PRUNING_OFF = -1;
  private static final AtomicInteger traceCounter = new AtomicInteger();
  /**
   * Snapshot reuse needs the cached frames to cover at least 90% of the current stack depth.
   */
  private static final float SNAPSHOT_INVALIDATION_THRESHOLD = 0.9f;

  private final long pruningThreshold;
  private final boolean livePruningOff;

  public final CallTraceNodeImpl root;
  public final RootMethodInfo rootMethodInfo;
  public final TimeProvider time;
  public Map<Long, AtomicInteger> methodInvocations;
  public long methodInvocationCount = 0L;
  /**
   * Taken from a static counter, so each tree built in this process gets the next number, starting
   * at 1.
   */
  public final int traceId = traceCounter.incrementAndGet();
  protected CallTraceNodeImpl current;
  /**
   * stack, stackLines and startTimes are parallel arrays indexed by stack depth; index 0 holds the
   * root with id -1, and resizeStack grows all three together.
   */
  public long[] stack = new long[512];
  int[] stackLines = new int[stack.length];
  private long[] startTimes = new long[stack.length];
  private final long traceStartTime;

  private int stackDepth = 0;

  final boolean countMethods;
  private final XorShiftRandomSampler randomSampler = new XorShiftRandomSampler(2047);

  /**
   * Depth up to which the cached stackSnapshot still matches the live stack; endMethod lowers it
   * to the stack depth whenever a pop goes below it.
   */
  private int stackSnapshotDepth = 0;
  private TracingStackSnapshot stackSnapshot;

  /**
   * Defaults to a pruning threshold of 1000 and no method counting.
   */
  public CallTraceTreeImpl(RootMethodInfo rootMethodInfo, TimeProvider time) {
    this(rootMethodInfo, time, 1000, false);
  }

  public CallTraceTreeImpl(RootMethodInfo rootMethodInfo, TimeProvider time, long pruningThreshold, boolean countMethods) {
    this.time = time;
    // The clock is started before the first reading, so the root's start time and traceStartTime
    // are the same value.
    time.start();
    this.root = createRoot();
    current = root;
    long now = time.getTime();
    startTimes[stackDepth] = now;
    traceStartTime = now;
    this.rootMethodInfo = rootMethodInfo;
    this.pruningThreshold = pruningThreshold;
    this.stack[stackDepth] = -1;
    this.livePruningOff = pruningThreshold == LIVE_PRUNING_OFF;
    this.countMethods = countMethods;
  }

  private CallTraceNodeImpl createRoot() {
    return new CallTraceNodeImpl(null, this, -1, 0);
  }

  /**
   * If current is at the stack depth, current moves to an existing child for newMethodId;
   * otherwise it stays put, leaving the new frame without a node until endMethod decides.
   */
  public final void startMethod(long newMethodId) {
    try {
      if (current != null) {
        if (current.depth == stackDepth) {
          current = current.oldNode(newMethodId, stackDepth);
        }
      }
    } finally {
      // Incremented in finally so the depth advances even if the node lookup throws.
      stackDepth++;
    }
    // resize arrays if needed
    if (stack.length == stackDepth) {
      // Index stackDepth must stay inside the arrays, so reaching the length doubles them, e.g.
      // 512 to 1024; if that allocation fails, the depth is rolled back before rethrowing.
      try {
        resizeStack();
      } catch (Error e) {
        stackDepth--;
        throw e;
      }
    }
    // The start time is stored per frame so endMethod can compute the duration at this depth.
    stack[stackDepth] = newMethodId;
    startTimes[stackDepth] = time.getTime();
    countMethods(newMethodId);
  }

  public final void endMethod(long oldMethodId) {
    // A mismatched id leaves the stack and tree unchanged, so an extra endMethod cannot pop
    // another method's frame.
    if (oldMethodId != stack[stackDepth]) {
      if (logger.isTraceEnabled()) {
        logger.trace("Method id {} not equal to id {} on stack - trying to end method twice? Trace: {}", oldMethodId, stack[stackDepth], Thread.currentThread().getStackTrace());
      }
      return;
    }

    try {
      long now = time.getTime();
      long executionTime = now - startTimes[stackDepth];
      CallTraceNodeImpl currentNode = current;
      if (currentNode.depth < stackDepth) { // Depth is different - this will happen if live pruning is on, and we have suddenly ended up in prunable part
        // the node chain is only built when the method is significant enough
        if (isOverThreshold(executionTime, now)) {
          // createMissingTree builds nodes from currentNode down to this frame from the ids on the
          // stack, then ends the deepest one, so current lands on its parent at depth stackDepth -
          // 1. Under the threshold, current stays and the frame leaves nothing in the tree.
          current = createMissingTree(currentNode).end(executionTime);
        }
      } else { //This is just normalish case where we continue same node
        // current was at this depth, so ending it moves current to its parent.
        current = currentNode.end(executionTime);
      }
    } finally {
      stackDepth--;
      // Guards against more ends than starts; the depth is clamped at 0 so the arrays are never
      // indexed negatively.
      if (stackDepth < 0) {
        logger.error("Had a negative stack depth of {} with the trace: {}", stackDepth, Thread.currentThread().getStackTrace());
        stackDepth = 0;
      }
    }
    // Frames above the new depth may be replaced by later calls, so the cached snapshot may only
    // be trusted up to here.
    stackSnapshotDepth = Math.min(stackSnapshotDepth, stackDepth);
  }

  /**
   * Walks from the given node's depth + 1 up to stackDepth, creating or reusing one child per
   * stacked id, and returns the deepest node.
   */
  private CallTraceNodeImpl createMissingTree(CallTraceNodeImpl from) {
    CallTraceNodeImpl node = from;
    for (int i = node.depth + 1; i <= stackDepth; i++) {
      node = node.newNode(stack[i], i);
    }
    return node;
  }

  /**
   * Keeps a method whose share of the elapsed trace time, scaled by pruningThreshold, is at least
   * 1 in integer math. With threshold 1000 and 2,000,000 units elapsed, 3000 gives 1 and is kept,
   * while 1500 gives 0 and is pruned. A zero duration is always pruned when pruning is on.
   */
  private boolean isOverThreshold(long executionTime, long now) {
    if (livePruningOff) {
      return true;
    }
    if (executionTime == 0) {
      return false;
    }
    // At least 1, so a method ending at the trace's first tick cannot divide by zero.
    long traceTotal = Math.max(1, now - traceStartTime);
    long weightedExecutionTime = executionTime * pruningThreshold / traceTotal;
    return weightedExecutionTime >= 1;
  }

  /**
   * Charges the root with the full elapsed time since construction; root.end returns the root's
   * null parent, so current becomes null afterwards.
   */
  public final void endTrace() {
    time.stop();
    long executionTime = time.getTime() - traceStartTime;
    current = root.end(executionTime);
  }

  /**
   * Builds nodes for every frame still on the stack, so the result is the node of the innermost
   * active method; after endTrace or clear it starts from the root.
   */
  public CallTraceNodeImpl currentOrRoot() {
    return createMissingTree(current != null ? current : root);
  }

  /**
   * Counting happens only when enabled and randomSampler.a() returns true; methodInvocationCount
   * counts those sampled calls, and the map, created on first use, holds one counter per method
   * id.
   */
  private void countMethods(long methodId) {
    if (countMethods) {
      if (randomSampler.a()) {
        methodInvocationCount++;
        final AtomicInteger atomicCount = methodInvocations == null ? null : methodInvocations.get(methodId);

        if (atomicCount == null) {
          if (this.methodInvocations == null) {
            this.methodInvocations = new HashMap<>(10000);
          }
          this.methodInvocations.put(methodId, new AtomicInteger(1));
        } else {
          atomicCount.incrementAndGet();
        }
      }
    }
  }

  public CallTraceNodeImpl current() {
    return current;
  }

  @Override
  public CallTraceNode root() {
    return this.root;
  }

  @Override
  public void truncate() {
    root.truncate();
  }

  @Override
  public long getExecutionTime() {
    return root.getExecutionTime();
  }

  /**
   * Stores the line for the frame at the current depth; takeSnapshot copies it alongside the
   * method ids.
   */
  public void setLastLineNumber(int lineNumber) {
    stackLines[stackDepth] = lineNumber;
  }

  private void resizeStack() {
    long[] tempStack = new long[stack.length * 2];
    int[] tempLines = new int[tempStack.length];
    long[] tempTimes = new long[tempStack.length];
    System.arraycopy(stack, 0, tempStack, 0, stack.length);
    System.arraycopy(stackLines, 0, tempLines, 0, stackLines.length);
    System.arraycopy(startTimes, 0, tempTimes, 0, startTimes.length);
    stack = tempStack;
    stackLines = tempLines;
    startTimes = tempTimes;
  }

  /**
   * Leaves current null and the root without children, and replaces the invocation map with an
   * empty one.
   */
  public void clear() {
    logger.info("Trace {} cleared", traceId);
    current = null;
    root.truncate();
    methodInvocations = new HashMap<>(1);
  }

  @Override
  public boolean isAsync() {
    return false;
  }

  /**
   * Take in-progress stack snapshot. The snapshot can be used by another thread for analysis.
   * @return stack snapshot
   */
  public StackSnapshot takeSnapshot() {
    // a new full snapshot is needed on first use or when the cached one covers too little of the current stack
    if (stackSnapshot == null || stackDepth == 0 || ((float) stackSnapshotDepth / stackDepth) < SNAPSHOT_INVALIDATION_THRESHOLD) {
      // Copies frames 0 through stackDepth, hence the +1 length.
      long[] stackClone = new long[stackDepth + 1];
      int[] linesClone = new int[stackDepth + 1];
      System.arraycopy(stack, 0, stackClone, 0, stackClone.length);
      System.arraycopy(stackLines, 0, linesClone, 0, linesClone.length);

      stackSnapshot = new TracingStackSnapshot(stackClone, linesClone, stackClone.length, new long[0], new int[0], rootMethodInfo);
      // Records how much of the stack this cached snapshot covers.
      stackSnapshotDepth = stackDepth;
    } else {
      // early return, everything is still good
      int strippedDepth = stackDepth - stackSnapshotDepth;
      // The stack is exactly as cached, so a fresh snapshot shares the cached a and a_3 with no
      // extra frames.
      if (strippedDepth == 0) {
        return new TracingStackSnapshot(stackSnapshot.a, stackSnapshot.a_3, stackSnapshotDepth + 1, new long[0],new int[0], rootMethodInfo);
      }

      // only the frames above the cached snapshot are copied
      long[] newStack = new long[strippedDepth];
      int[] newLines = new int[strippedDepth];
      System.arraycopy(stack, stackSnapshotDepth + 1, newStack, 0, newStack.length);
      System.arraycopy(stackLines, stackSnapshotDepth + 1, newLines, 0, newLines.length);

      return new TracingStackSnapshot(stackSnapshot.a, stackSnapshot.a_3, stackSnapshotDepth + 1, newStack, newLines, rootMethodInfo);
    }
    // Only reached on the full-copy path, which returns the newly cached snapshot itself.
    return stackSnapshot;
  }
}
