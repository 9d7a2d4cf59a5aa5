/*
 * Base node of an asynchronous task graph: each task gets a fresh id, points to its parent tasks
 * and gathers children in a concurrent queue that several threads may append to. The timing fields
 * and parents are volatile, so a write on one thread is seen by the others.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AsyncTask {
	public final UUID taskId = UUIDProvider.generate();
	public final String taskName;
	public final Queue<AsyncTask> children = new ConcurrentLinkedQueue<>();
	public volatile Stopwatch stopWatch;
	public volatile TimeMeasurement timeMeasurement;

	@Nonnull
	public volatile AsyncTask[] parents;

	public AsyncTask(String taskName, AsyncTask[] parents) {
		this.taskName = taskName;
		this.parents = parents;
	}
}
