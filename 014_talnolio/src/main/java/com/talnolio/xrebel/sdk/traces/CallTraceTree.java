/*
 * Records one thread's method calls as a call tree with timings. startMethod and endMethod push
 * and pop method ids on parallel arrays of ids, line numbers and start times indexed by
 * stackDepth. Nodes are created lazily: a method gets a node only when it ends with a time large
 * enough relative to the elapsed trace time, or when an async task id or fork point must be
 * attached. current points at the deepest node made for the stack, createMissingTree fills in
 * nodes for the frames above it, endTrace closes the root, and takeSnapshot reuses a cached stack
 * prefix while most of it still matches.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.filter.XorShiftRandomSampler;
import com.talnolio.xrebel.traces.stack.TracingStackSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class measures execution time of an arbitrary number of methods using {@link CallTraceNode},
 * which are organized in a call-tree structure.
 */
public class CallTraceTree {
	/**
	 * takeSnapshot rebuilds its cache when the cached prefix covers less than this fraction of the
	 * current depth.
	 */
	private static final float SNAPSHOT_INVALIDATION_THRESHOLD = 0.9f;
	/**
	 * A pruning threshold equal to this keeps every ended method in the tree.
	 */
	private static final long LIVE_PRUNING_OFF = -1;

	private static final Logger logger = LoggerFactory.getLogger("Trace");

	private static final AtomicInteger traceCounter = new AtomicInteger();

	private final long pruningThreshold;
	private final boolean livePruningOff;

	public final CallTraceNode root;
	public final RootMethodInfo rootMethodInfo;

	private final TimeProvider time;
	public Map<Long, AtomicInteger> methodInvocations;
	public long methodInvocationCount = 0L;

	/**
	 * Taken from a counter shared by all trees, and used to name this trace in the clear log
	 * message.
	 */
	final int traceId = traceCounter.incrementAndGet();

	/**
	 * Stack depth of the traced thread; the root node is at depth 0.
	 */
	int stackDepth = 0;

	/**
	 * Current stack snapshot of the thread being traced. Does not contain frames above root call tree node.
	 */
	public long[] stack = new long[512];

	int[] stackLines;
	/**
	 * Start time per stack slot, read in endMethod to compute each method's execution time.
	 */
	private long[] startTimes;

	/**
	 * Deepest node made for the current stack; its depth is below stackDepth while frames above it
	 * have no node, and it is null after clear, in which case root is used.
	 */
	protected CallTraceNode current;
	private final long traceStartTime;

	final boolean countMethods;
	private final XorShiftRandomSampler randomSampler = new XorShiftRandomSampler(2047L);
	/**
	 * Depth up to which the cached stackSnapshot still matches the stack; endMethod lowers it as
	 * frames are popped.
	 */
	private int stackSnapshotDepth = 0;

	private TracingStackSnapshot stackSnapshot;

	private UUID asyncTaskId;

	public CallTraceTree(RootMethodInfo rootMethodInfo, TimeProvider time) {
		// Uses a pruning threshold of 1000 with method counting off.
		this(rootMethodInfo, time, 1000, false);
	}

	public CallTraceTree(RootMethodInfo rootMethodInfo, TimeProvider time, long pruningThreshold, boolean countMethods) {
		startTimes = new long[this.stack.length];
		stackLines = new int[this.stack.length];

		this.time = time;
		// The time provider is started before the first timestamp is read for the root slot.
		time.start();
		this.root = createRoot();
		this.current = this.root;

		long start = time.getTime();
		startTimes[stackDepth] = start;
		this.traceStartTime = start;

		this.rootMethodInfo = rootMethodInfo;
		this.pruningThreshold = pruningThreshold;
		// Slot 0 holds -1 for the root frame, the same id as the root node.
		this.stack[stackDepth] = -1;
		livePruningOff = pruningThreshold == LIVE_PRUNING_OFF;
		this.countMethods = countMethods;
	}

	/**
	 * Copies the stack arrays, counters and node tree but shares the same TimeProvider; current
	 * restarts at the new root, and the pending async task id and cached snapshot are not copied.
	 */
	public CallTraceTree(CallTraceTree tree) {
		this.time = tree.time;
		this.root = new CallTraceNode(tree.root, null, this);
		this.current = root;
		startTimes = new long[tree.startTimes.length];
		System.arraycopy(tree.startTimes, 0, startTimes, 0, tree.startTimes.length);
		traceStartTime = tree.traceStartTime;
		rootMethodInfo = tree.rootMethodInfo;
		pruningThreshold = tree.pruningThreshold;
		stack = new long[tree.stack.length];
		System.arraycopy(tree.stack, 0, stack, 0, tree.stack.length);
		stackLines = new int[tree.stackLines.length];
		System.arraycopy(tree.stackLines, 0, stackLines, 0, tree.stackLines.length);
		livePruningOff = tree.livePruningOff;
		countMethods = tree.countMethods;
		if (tree.methodInvocations != null) {
			methodInvocations = MapFactory.copyOf(tree.methodInvocations);
		}
		methodInvocationCount = tree.methodInvocationCount;
		stackDepth = tree.stackDepth;
		stackSnapshotDepth = tree.stackSnapshotDepth;
	}

	private CallTraceNode createRoot() {
		return new CallTraceNode(null, this, -1L, 0, -1);
	}

	/**
	 * Records entering a method.
	 *
	 * @param methodId the id of the entered method.
	 */
	public final void startMethod(long methodId) {
		try {
			// When current sits exactly at the caller's frame, step into its existing child for
			// this method so deeper nodes attach under the right branch; the depth still rises in
			// finally if this throws.
			if (current != null && current.depth == stackDepth) {
				current = current.oldNode(methodId, stackDepth);
			}
		} finally {
			stackDepth++;
		}

		// The new index equals the array length, so the arrays are doubled before writing; with
		// 512 slots, the push to depth 512 grows them to 1024.
		if (stack.length == stackDepth) {
			try {
				resizeStack();
			} catch (Error ex) {
				// restore the depth so the stack stays consistent
				stackDepth--;
				throw ex;
			}
		}
		stack[stackDepth] = methodId;
		startTimes[stackDepth] = time.getTime();

		// A pending async task id forces nodes for the whole stack so it can be attached to the
		// method just entered.
		if (asyncTaskId != null) {
			createMissingTree();
			current.addAsyncTaskId(asyncTaskId);
			logger.debug("Added async {} to node {}", asyncTaskId, current);
			asyncTaskId = null;
		}

		countMethods(methodId);
	}

	/**
	 * Records leaving a method; ignored if the id does not match the top of the stack.
	 */
	public final void endMethod(long methodId) {
		// A mismatched id leaves the stack unchanged, so an unbalanced end cannot pop another
		// method's frame.
		if (methodId != stack[stackDepth]) {
			if (logger.isTraceEnabled()) {
				logger.trace("Method id {} not equal to id {} on stack - trying to end method twice? Trace: {}", methodId, stack[stackDepth], Thread.currentThread().getStackTrace());
			}
			return;
		}
		try {
			long end = time.getTime();
			long executionTime = end - startTimes[stackDepth];
			CallTraceNode node = current != null ? current : root;
			// No node exists for this frame yet: build the path only if the threshold keeps the
			// call or the pending async task id needs a node; otherwise the call is pruned and
			// current stays on the ancestor.
			if (node.depth < stackDepth) {
				if (isOverThreshold(executionTime, end) || asyncTaskId != null) {
					CallTraceNode callTraceNode = createMissingTree(node);
					if (asyncTaskId != null) {
						callTraceNode.addAsyncTaskId(asyncTaskId);
						logger.debug("Added async {} to node {} on method end", asyncTaskId, callTraceNode);
						asyncTaskId = null;
					}
					current = callTraceNode.end(executionTime);
				}
			} else {
				// current is this frame's node; ending it adds the time and moves current to its
				// parent.
				current = node.end(executionTime);
			}
		} finally {
			stackDepth--;
			if (stackDepth < 0) {
				logger.error("Had a negative stack depth of {} with the trace: {}", stackDepth, Thread.currentThread().getStackTrace());
				stackDepth = 0;
			}
		}
		// Slots above the new depth may be overwritten by later calls, so the cached snapshot
		// prefix must not extend past it.
		stackSnapshotDepth = Math.min(stackSnapshotDepth, stackDepth);
	}

	private CallTraceNode createMissingTree(CallTraceNode node) {
		CallTraceNode currentNode = node;
		// Creates or reuses one node per frame above the given node from the recorded id and line
		// of each slot, and returns the top one; a node already at stackDepth is returned
		// unchanged.
		for (int i = currentNode.depth + 1; i <= stackDepth; i++) {
			currentNode = currentNode.newNode(stack[i], i, stackLines[i]);
		}
		return currentNode;
	}

	private boolean isOverThreshold(long executionTime, long end) {
		if (this.livePruningOff) {
			return true;
		}
		if (executionTime == 0) {
			return false; // no measurable execution time
		}
		// Scales the method's time by the threshold against trace time elapsed so far: with 1000,
		// a call of 5 after 2000 elapsed gives 5*1000/2000 = 2 and is kept, while a call of 1
		// gives 0 and is pruned.
		final long relativeDuration = executionTime * pruningThreshold / Math.max(1, end - traceStartTime);
		return relativeDuration >= 1;
	}

	public final void endTrace() {
		stopTiming();
		long end = time.getTime();
		// The root receives the whole trace duration since construction.
		long executionTime = end - this.traceStartTime;
		current = root.end(executionTime);
	}

	void stopTiming() {
		time.stop();
	}

	/**
	 * @return current call tree, or root, of this execution tree if a call tree is not started
	 */
	public CallTraceNode currentOrRoot() {
		return createMissingTree(this.current != null ? this.current : this.root);
	}

	private void countMethods(long methodId) {
		if (this.countMethods) {
			// Only sampled calls are counted, so methodInvocationCount and the per-method counts
			// reflect the sample, not every call.
			if (randomSampler.sample()) {
				this.methodInvocationCount += 1;
				AtomicInteger value = methodInvocations == null ? null : methodInvocations.get(methodId);
				if (value == null) {
					if (methodInvocations == null) {
						methodInvocations = new HashMap<Long, AtomicInteger>(10000);
					}
					methodInvocations.put(methodId, new AtomicInteger(1));
				} else {
					value.incrementAndGet();
				}
			}
		}
	}

	public CallTraceNode current() {
		return current;
	}

	public CallTraceNode root() {
		return root;
	}

	/**
	 * Removes all of the call tree nodes.
	 */
	public void truncate() {
		root.truncate();
	}

	public long getExecutionTime() {
		return root.getExecutionTime();
	}

	/**
	 * @param lastLineNumber to set to the last element
	 */
	void setLastLineNumber(int lastLineNumber) {
		// createMissingTree later gives this line to the node it creates for the frame at this
		// depth.
		stackLines[stackDepth] = lastLineNumber;
	}

	/**
	 * Doubles stack.
	 */
	private void resizeStack() {
		// All three parallel arrays grow together so they stay indexed alike.
		long[] newStack = new long[stack.length * 2];
		int[] newStackLines = new int[newStack.length];
		long[] newTimes = new long[newStack.length];
		System.arraycopy(stack, 0, newStack, 0, stack.length);
		System.arraycopy(stackLines, 0, newStackLines, 0, stackLines.length);
		System.arraycopy(startTimes, 0, newTimes, 0, startTimes.length);

		stack = newStack;
		stackLines = newStackLines;
		startTimes = newTimes;
	}

	public void clear() {
		logger.info("Trace {} cleared", this.traceId);
		// With current null, later calls fall back to the root, and the emptied tree collects
		// again from there.
		current = null;
		root.truncate();
		methodInvocations = new HashMap<Long, AtomicInteger>(1);
	}

	public StackSnapshot takeSnapshot() {
		// Rebuild when nothing is cached, at depth 0, or when the prefix covers too little: cached
		// at depth 10, depth 11 gives 10/11 ≈ 0.91 and reuses it, while depth 12 gives 0.83 and
		// rebuilds.
		if (stackSnapshot == null || stackDepth == 0 || (float)stackSnapshotDepth / (float)stackDepth < SNAPSHOT_INVALIDATION_THRESHOLD) {
			long snapshotStack [] = new long[this.stackDepth + 1];
			int snapshotStackLines [] = new int[this.stackDepth + 1];
			System.arraycopy(stack, 0, snapshotStack, 0, snapshotStack.length);
			System.arraycopy(stackLines, 0, snapshotStackLines, 0, snapshotStackLines.length);
			this.stackSnapshot = new TracingStackSnapshot(snapshotStack, snapshotStackLines, snapshotStack.length, new long[0], new int[0], this.rootMethodInfo);
			this.stackSnapshotDepth = this.stackDepth;
			return this.stackSnapshot;
		}
		else {
			int lenDiff = stackDepth - stackSnapshotDepth;
			if (lenDiff == 0) {
				// Same depth as the cache: its arrays are reused with the valid length passed,
				// since they may be longer after earlier pops.
				return new TracingStackSnapshot(this.stackSnapshot.frameIds, this.stackSnapshot.lineNumbers, this.stackSnapshotDepth + 1, new long[0], new int[0], this.rootMethodInfo);
			}

			// Only the frames above the cached prefix are copied and passed as a second segment
			// after the shared prefix.
			long snapshotStack [] = new long[lenDiff];
			int snapshotStackLines [] = new int[lenDiff];
			System.arraycopy(stack, this.stackSnapshotDepth + 1, snapshotStack, 0, snapshotStack.length);
			System.arraycopy(stackLines, this.stackSnapshotDepth + 1, snapshotStackLines, 0, snapshotStackLines.length);

			return new TracingStackSnapshot(this.stackSnapshot.frameIds, this.stackSnapshot.lineNumbers, this.stackSnapshotDepth + 1, snapshotStack, snapshotStackLines, this.rootMethodInfo);
		}
	}

	public long getTime() {
		return this.time.getTime();
	}

	public void createMissingTree() {
		this.current = createMissingTree(current != null ? current : root);
	}

	public void linkAsyncFork(AsyncConnectionPoint pointInfo) {
		createMissingTree();
		CallTraceNode node = current;
		MethodInfo methodInfo = node.methodInfo();
		// Walks up past constructor frames of the class named by the fork point, so the fork is
		// recorded where the object was created rather than inside its constructor chain; the root
		// ends the walk.
		while (node.parent != null && methodInfo.isConstructor() && methodInfo.fqnClassName.equals(pointInfo.className)) {
			node = node.parent;
			methodInfo = node.methodInfo();
		}
		node.addForkPoint(pointInfo);
	}

	public void linkAsyncJoin(AsyncConnectionPoint pointInfo) {
		createMissingTree();
		// Joins go on the current frame's node as is, with no constructor skipping.
		current.addForkPoint(pointInfo);
	}

	public void setAsyncTaskId(UUID taskId) {
		// Held until the next startMethod, or an endMethod for a frame without a node, attaches
		// and clears it.
		this.asyncTaskId = taskId;
		logger.debug("Setting async task id {}, current node {}", taskId, this.current);
	}
}
