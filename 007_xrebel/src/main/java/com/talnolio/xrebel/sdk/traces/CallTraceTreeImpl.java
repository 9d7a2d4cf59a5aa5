/*
 * Builds the call tree for one trace while keeping a shadow call stack in parallel arrays of
 * method ids, line numbers and start times, indexed by depth. startMethod and endMethod must come
 * in matched pairs. startMethod pushes a frame and moves current down only along nodes that
 * already exist. endMethod times the frame. If current lags behind the stack, endMethod creates
 * the whole missing path only when the call passes the pruning threshold; otherwise the call is
 * dropped. endTrace closes the root with the total time. The same arrays also feed sampled
 * invocation counts and incremental stack snapshots.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.filter.XorShiftRandomSampler;
import com.talnolio.xrebel.traces.stack.StackSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class CallTraceTreeImpl implements CallTraceTree {
  /**
   * A saved snapshot prefix is reused only while it covers at least 90% of the current stack
   * depth.
   */
  private static final float SNAPSHOT_INVALIDATION_THRESHOLD = 0.9f;

  protected static final Logger logger = LoggerFactory.getLogger("Trace");
  /**
   * Shared by every tree, so each trace gets a distinct id starting at 1.
   */
  private static final AtomicInteger traceCounter = new AtomicInteger();

  /**
   * A call is kept when executionTime * pruningThreshold / elapsed trace time is at least 1. With
   * the default of 1000, that means at least a thousandth of the elapsed time.
   */
  protected final long pruningThreshold;
  /**
   * True when {@link #pruningThreshold} is -1, which turns live pruning off
   */
  private final boolean livePruningOff;
  protected final MethodInfoRegistry methodRegistry;
  public final CallTraceNodeImpl root;
  public final RootMethodInfo rootMethodInfo;
  public final TimeProvider time;
  
  /**
   * Map of [<methodId, counter>]
   */
  public Map<Long, AtomicInteger> methodInvocations;

  /**
   * Total number of method invocation counts.
   */
  public long methodInvocationCount = 0;

  /**
   * Trace identifier
   */
  public final int traceId = traceCounter.incrementAndGet();
  
  /**
   * Deepest existing node on the current path; its depth is below stackDepth while the calls
   * beneath it have no nodes.
   */
  protected CallTraceNodeImpl current;
  protected long methodCount = 0;

  /**
   * Slot 0 belongs to the root; all three arrays have the same length and are doubled together.
   */
  public long[] stack = new long[512];
  public int[] stackLines = new int[stack.length];
  public long[] startTimes = new long[stack.length];

  private final long traceStartTime;
  public int stackDepth = 0;
  public final boolean countMethods;
  private final XorShiftRandomSampler randomSampler = new XorShiftRandomSampler(2047);
  /**
   * When false, isOverThreshold rejects every call, so no new nodes are built unless live pruning
   * is off.
   */
  public boolean buildTraceTree = true;

  /**
   * Using when taking stack snapshots.
   */
  private int stackSnapshotDepth = 0;
  /**
   * Arrays from the last full copy; stackSnapshotDepth tells how deep they still match the live
   * stack.
   */
  private StackSnapshot stackSnapshot;

  public CallTraceTreeImpl(RootMethodInfo rootMethodInfo, TimeProvider time) {
    // Defaults: the shared registry, a pruning threshold of 1000, and method counting off.
    this(rootMethodInfo, MethodInfoRegistry.getInstance(), time, 1000, false);
  }

  public CallTraceTreeImpl(RootMethodInfo rootMethodInfo, TimeProvider time, long pruningThreshold, boolean countMethods) {
    this(rootMethodInfo, MethodInfoRegistry.getInstance(), time, pruningThreshold, countMethods);
  }

  public CallTraceTreeImpl(RootMethodInfo rootMethodInfo, MethodInfoRegistry registry, TimeProvider time) {
    this(rootMethodInfo, registry, time, 1000, false);
  }

  public CallTraceTreeImpl(RootMethodInfo rootMethodInfo, MethodInfoRegistry registry, TimeProvider time, long pruningThreshold, boolean countMethods) {
    this.time = time;

    this.time.start();
    this.methodRegistry = registry;
    this.root = createRoot();
    this.current = root;
    this.traceStartTime = time.getTime();
    this.startTimes[stackDepth] = traceStartTime;
    this.rootMethodInfo = rootMethodInfo;
    this.pruningThreshold = pruningThreshold;

    // Slot 0 holds -1, the same id the root node is created with.
    this.stack[stackDepth] = -1;
    this.livePruningOff = pruningThreshold == -1;

    this.countMethods = countMethods;
  }

  protected final CallTraceNodeImpl createRoot(){
    return new CallTraceNodeImpl(null, this, -1, 0);
  }

  /**
   * current descends only when it sits exactly at stackDepth, meaning nodes exist for the whole
   * stack so far. Once a call has no node, current stays put and deeper calls are tracked on the
   * stack alone.
   */
  public final void startMethod(long methodId) {
    this.methodCount++;

    try {
      if (current.depth == stackDepth) {
        current = current.oldNode(methodId, stackDepth);
      }
    } finally {
      // Incremented in finally so the depth still advances if oldNode throws.
      stackDepth++;
    }

    // Grows when the new depth reaches the array end, e.g. 512 to 1024. If growing throws an
    // Error, the depth is rolled back so the stack stays consistent.
    if (stack.length == stackDepth) {
      try {
        resizeStack();
      } catch (Error e) {
        stackDepth--;
        throw e;
      }
    }
    stack[stackDepth] = methodId;
    startTimes[stackDepth] = time.getTime();

    countMethods(methodId);
  }

  /**
   * When current is shallower than the stack, the call has no node. It is built only if it passes
   * the threshold: the full path is created, the new leaf is ended, and current becomes that
   * leaf's parent. Otherwise current stays and the timing is dropped.
   */
  public final void endMethod(long methodId) {
    try {
      long endTime = time.getTime();
      long executionTime = endTime - startTimes[stackDepth];
      CallTraceNodeImpl node = current;

      if (node.depth < stackDepth) {
        if (isOverThreshold(executionTime, endTime)) {
          current = createMissingTree(node).end(methodId, executionTime);
        }
      } else {
        current = node.end(methodId, executionTime);
      }
    } finally {
      // In finally so the frame is popped even if ending a node throws.
      stackDepth--;
    }

    // Once frames are popped, the reusable snapshot prefix can't be deeper than the live stack.
    stackSnapshotDepth = Math.min(stackSnapshotDepth, stackDepth);
  }

  /**
   * Example: a node at depth 1 with stackDepth 3 gets or creates children for stack[2] and
   * stack[3], then returns the depth-3 node.
   */
  private CallTraceNodeImpl createMissingTree(CallTraceNodeImpl node) {
    CallTraceNodeImpl current = node;
    for (int i = current.depth + 1; i <= stackDepth; i++) {
      current = current.newNode(stack[i], i);
    }

    return current;
  }

  protected boolean isOverThreshold(long executionTime, long time) {
    if(livePruningOff)
      return true;

    // With pruning on, zero-duration calls are never kept.
    if(executionTime == 0)
      return false;

    // Integer arithmetic; Math.max avoids dividing by zero at trace start. Example: threshold 1000
    // and 2000 elapsed: a call of 2 gives 2*1000/2000 = 1 and is kept, while a call of 1 gives 0
    // and is dropped.
    return executionTime * pruningThreshold / Math.max(1, time - traceStartTime) >= 1 && buildTraceTree;
  }

  public final void endTrace() {
    time.stop();
    long executionTime = time.getTime() - traceStartTime;
    // The root has no parent, so current becomes null afterwards and currentOrRoot falls back to
    // the root.
    current = root.end(-1, executionTime);
  }

  public MethodInfoRegistry getMethodRegistry() {
    return methodRegistry;
  }

  public void attachAsyncTrace(CallTraceTreeImpl trace) {
    currentOrRoot().attachAsyncNode(trace.root);
  }

  public void addIOQuery(UUID id) {
    currentOrRoot().addIOQuery(id);
  }

  public void addOrmQuery(UUID ormQueryId) {
    currentOrRoot().addOrmQuery(ormQueryId);
  }

  public CallTraceNodeImpl currentOrRoot() {
    // Builds nodes for the whole live stack, even for calls pruning would drop, so queries attach
    // to the method now running. It starts from the root once endTrace or clear has set current to
    // null.
    return createMissingTree(current != null ? current : root);
  }

  /**
   * Optionally register current method for stats counting.
   *
   * @param methodId
   */
  private void countMethods(long methodId) {
    // Only calls accepted by the random sampler are counted, so these numbers are a sample, not
    // exact totals.
    if(countMethods && randomSampler.sample()) {
      methodInvocationCount++;

      AtomicInteger count = (methodInvocations == null) ? null : methodInvocations.get(Long.valueOf(methodId));
      if(count == null) {
        if(methodInvocations == null) {
          methodInvocations = new HashMap<Long, AtomicInteger>(10000);
        }
        methodInvocations.put(methodId, new AtomicInteger(1));
      } else {
        count.incrementAndGet();
      }
    }
  }

  // ==========================================================================
  //	Read API
  // ==========================================================================

  public CallTraceNodeImpl current() {
    return current;
  }

  @Override
  public CallTraceNode root() {
    return root;
  }

  @Override
  public void truncate() {
    root.truncate();
  }

  @Override
  public long getExecutionTime() {
    return root.getExecutionTime();
  }

  public RootMethodInfo rootMethodInfo() {
    return rootMethodInfo;
  }

  public void setLastLineNumber(int lineNumber){
    // Stored at the current depth, aligned with the method id in stack.
    stackLines[stackDepth] = lineNumber;
  }

  // ==========================================================================
  //	Private methods
  // ==========================================================================

  /**
   * Doubles the internal stacks array
   */
  private void resizeStack() {
    long[] newStack = new long[stack.length * 2];
    int[] newStackLines = new int[newStack.length];
    long[] newStartTimes = new long[newStack.length];

    // Every slot is copied, including the root slot at index 0.
    System.arraycopy(stack, 0, newStack, 0, stack.length);
    System.arraycopy(stackLines, 0, newStackLines, 0, stackLines.length);
    System.arraycopy(startTimes, 0, newStartTimes, 0, startTimes.length);

    this.stack = newStack;
    this.stackLines = newStackLines;
    this.startTimes = newStartTimes;
  }

  // ==========================================================================
  //	Maintenance
  // ==========================================================================

  public void clear() {
    logger.info("Trace {} cleared", traceId);

    // current null makes currentOrRoot start from the root; invocation counts restart in a new
    // empty map.
    current = null;
    root.truncate();
    methodInvocations = new HashMap<Long, AtomicInteger>(1);
  }
  @Override
  public boolean isAsync() {
    return false;
  }

  /**
   * If trace tree is leveraged to take snapshots this method does it optimally by reusing snapshot resources.
   *
   * @return current snapshot data after it has been calculated
   */
  public StackSnapshot takeSnapshot() {
    // Recopies when there is no snapshot, the stack is at depth 0, or the prefix has shrunk too
    // far. Example: a prefix of 9 at depth 10 gives 0.9 and is reused, while 8 at depth 10 gives
    // 0.8 and forces a copy.
    if (stackSnapshot == null || stackDepth == 0 || ((float) stackSnapshotDepth / (float) stackDepth) < SNAPSHOT_INVALIDATION_THRESHOLD) {
      //invalidate current stack
      long[] newStack = new long[stackDepth + 1];
      int[] newStackLines = new int[stackDepth + 1];
      // Copies indices 0 through stackDepth inclusive.
      System.arraycopy(stack, 0, newStack, 0, newStack.length);
      System.arraycopy(stackLines, 0, newStackLines, 0, newStackLines.length);

      stackSnapshot = new StackSnapshot(newStack, newStackLines, newStack.length, new long[0], new int[0]);
      stackSnapshotDepth = stackDepth;
      return stackSnapshot;
    }

    //reuse stack snapshot data
    long[] newStack = new long[stackDepth - stackSnapshotDepth];
    if (newStack.length == 0) {
      //no new stack information
      return new StackSnapshot(stackSnapshot.stack, stackSnapshot.stackLines, stackSnapshotDepth + 1, new long[0], new int[0]);
    }

    int[] newStackLines = new int[newStack.length];
    System.arraycopy(stack, stackSnapshotDepth + 1, newStack, 0, newStack.length);
    System.arraycopy(stackLines, stackSnapshotDepth + 1, newStackLines, 0, newStackLines.length);
    return new StackSnapshot(stackSnapshot.stack, stackSnapshot.stackLines, stackSnapshotDepth + 1, newStack, newStackLines);
  }
}
