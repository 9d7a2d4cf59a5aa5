/*
 * Per-trace collector context that owns a call tree and acts as a time provider by delegating to
 * the tree's clock. Its state goes from ACTIVE to ENDING through end, to INVALIDATING through
 * stop, and to CLEAN through cleanup. cleanup also clears the tree and stops the trace and async
 * sinks.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.LoggingFunction;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.concurrent.Future;

public class TraceContext extends CollectorContext implements TimeProvider {
	private static final Logger log = LoggerFactory.getLogger("Trace");
	private static final LoggingFunction traceLog = LoggingFunction.trace(log);
	private static final LoggingFunction infoLog = LoggingFunction.info(log);

	public final CallTraceTreeImpl traceTree;
	public final CollectorContext primaryContext;

	/**
	 * volatile makes a state change by one thread visible to other threads.
	 */
	private volatile int state = ACTIVE;
	public Future<TraceResult> stackNodeFilter;

	public boolean async;
  public final boolean traceDataEnabled;
	public static final int ACTIVE = 0;
	public static final int ENDING = 1;
	public static final int INVALIDATING = 2;
	public static final int CLEAN = 3;

	public TraceContext(final CallTraceTreeImpl tree, final CollectorContext primaryContext, final boolean traceDataEnabled) {
		super(ContextType.TRACE);
		this.traceTree = tree;
		this.primaryContext = primaryContext;
		this.traceDataEnabled = traceDataEnabled;
	}

	/**
	 * A null context is ignored, so callers can log without checking.
	 */
	public static void logLineNumber(TraceContext context, int lineNumber) {
		if (context != null) {
			context.traceTree.setLastLineNumber(lineNumber);
		}
	}

	boolean active() {
		return state == ACTIVE;
	}

	@Override
	public String toString() {
		return "TraceContext [traceTree=" + traceTree.rootMethodInfo + "]";
	}

	/**
	 * Only moves ACTIVE to ENDING; from INVALIDATING or CLEAN it does nothing.
	 */
	void end() {
		if (active())
			state = ENDING;
	}

	boolean ending() {
		return state == ENDING;
	}

	/**
	 * INVALIDATING and CLEAN contexts are no longer valid.
	 */
	boolean valid() {
		return active() || ending();
	}

	boolean isClean() {
		return state == CLEAN;
	}

	/**
	 * Clears the tree before stopping the sinks of this context and of the current ASYNC context;
	 * CLEAN is set last.
	 */
	protected void cleanup() {
		traceTree.clear();

		// stop all the current trace sinks
		CurrentSinks.stop(this);
		CurrentSinks.stop(CurrentSinks.get(ContextType.ASYNC));

		state = CLEAN;
	}

	@Override
	public void stop() {
		super.stop();
		// Logs at trace level when the primary context has tracing enabled, otherwise at info
		// level.
		LoggingFunction logFunction = getContextLogger(this.primaryContext);
		logFunction.log("stopping trace {}", traceTree.traceId);
		state = INVALIDATING;
		// Stops the tree's clock so later time reads stop advancing.
		traceTree.time.stop();
	}

	private static LoggingFunction getContextLogger(final CollectorContext context) {
		return context.isTraceEnabled ? traceLog : infoLog;
	}

	@Override
	public void start() {
	}

	@Override
	public long getTime() {
		return traceTree.time.getTime();
	}

}
