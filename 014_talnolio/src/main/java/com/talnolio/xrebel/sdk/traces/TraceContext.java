/*
 * Holds the state of one trace: the call tree that timing is read from, the owning request
 * context, and a lifecycle flag. end() moves the flag from active to ending. stop() or
 * invalidate() move it to invalidating. cleanup() moves it to clean. valid() accepts only active
 * and ending.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.StackNodeResult;

import java.util.concurrent.Future;

public class TraceContext extends CollectorContext implements TimeProvider {

	
	private static final int ACTIVE = 0;
	private static final int ENDING = 1;
	private static final int INVALIDATING = 2;
	private static final int CLEAN = 3;

	/**
	 * Volatile so a state written on one thread is seen by reads on others; transitions are plain
	 * writes, not compare-and-set.
	 */
	private volatile int state = ACTIVE;
	
	public final CallTraceTree traceTree;

	public boolean async = false;
	public final boolean traceDataEnabled;
	public final RequestContext primaryContext;
	public Future<StackNodeResult> stackNodeFilter;
	
	public TraceContext(CallTraceTree traceTree, RequestContext primaryContext, boolean traceDataEnabled) {
		super(ContextType.TRACE);
		this.traceTree = traceTree;
		this.primaryContext = primaryContext;
		this.traceDataEnabled = traceDataEnabled;
	}

	/**
	 * A null context is allowed here, and the line number is then dropped.
	 */
	public static void logLineNumber(TraceContext context, int lineNumber) {
		if (context != null) {
			context.traceTree.setLastLineNumber(lineNumber);
		}
	}
	
	private boolean active() {
		return state == ACTIVE;
	}
	
	@Override
	public String toString() {
		return "TraceContext [traceTree=" + traceTree.rootMethodInfo + "]";
	}
	
	public void end() {
		// Only an active trace can move to ending; invalidating and clean states are kept.
		if(active()){
			 state = ENDING;
		}
	}
	
	boolean ending() {
		return state == ENDING;
	}
	
	boolean valid(){
		return active() || ending();
	}
	
	boolean isClean(){
		return state == CLEAN;
	}
	
	void cleanup(){
		traceTree.clear();
		CurrentSinks.stop(this);
		CurrentSinks.stop(CurrentSinks.get(ContextType.ASYNC));

		state = CLEAN;
	}

	@Override
	public void stop() {
		super.stop();
		// An ending trace is not invalidated here, so it stays valid; timing stops in every case.
		if (active()) {
			state = INVALIDATING;
		}

		traceTree.stopTiming();
	}

	public void invalidate() {
		// Clean is final: active and ending both become invalidating, but a cleaned context stays
		// clean.
		if (!isClean()) {
			state = INVALIDATING;
		}
	}
	
	@Override
	public void start() {}
	
	@Override
	public long getTime() {
		return traceTree.getTime();
	}
	
	public TraceContext createCopy() {
		TraceContext copy = new TraceContext(new CallTraceTree(traceTree), primaryContext, traceDataEnabled);
		// The new copy starts active, so stop() makes it invalidating and stops its tree's timing;
		// the copy is never valid().
		copy.stop();
		return copy;
	}

}
