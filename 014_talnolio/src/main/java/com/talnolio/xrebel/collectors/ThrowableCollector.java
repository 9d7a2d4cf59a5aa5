/*
 * Collects throwables by queuing each one and scheduling its publication one second later on the
 * shared executor. Publication removes the throwable from the pending queue. Only if that removal
 * succeeds is it wrapped in a new OTHER context dated by its creation time, and that context is
 * finished. The pending queue is also what the read methods return, so anything that drains the
 * queue before the delay runs out prevents that throwable's publication.
 */
package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class ThrowableCollector implements Collector.RawCollector {
  private static final Logger log = LoggerFactory.getLogger("GlobalCollector");

  private final ConcurrentLinkedQueue<ThrowableData> pending = new ConcurrentLinkedQueue<ThrowableData>();
  private final XRebelExecutorService executor;
  private final RequestFinisher requestFinisher;

  public ThrowableCollector(XRebelExecutorService executor, RequestFinisher requestFinisher) {
    this.executor = executor;
    this.requestFinisher = requestFinisher;
  }

  public boolean enqueue(ThrowableData throwable) {
    pending.add(throwable);
    // The calling thread's name is captured now because the publish task runs later on an executor
    // thread.
    executor.getExecutor().schedule(new PublishTask(throwable, Thread.currentThread().getName()), 1, TimeUnit.SECONDS);
    return true;
  }

  public void publish(ThrowableData throwable, String threadName) {
    // Make sure that we won't publish the throwable twice.
    if (pending.remove(throwable)) {
      RequestContext context = RequestContext.createOtherContext(threadName, throwable.created);
      context.getCollectorOrDefault(ThrowableData.class).add(throwable);
      requestFinisher.finishRequest(context);
    }
  }

  @Override
  public Collection<ThrowableData> getRawCollection() {
    // These return the live queue itself, so callers see, and can alter, the pending items.
    return pending;
  }

  @Override
  public Collection<ThrowableData> getAll() {
    return pending;
  }

  @Override
  public int count() {
    return pending.size();
  }

  @Override
  public boolean add(Object o) {
    return enqueue((ThrowableData)o);
  }

  private final class PublishTask implements Runnable {
    private final ThrowableData data;
    private final String threadName;

    private PublishTask(ThrowableData data, String threadName) {
      this.data = data;
      this.threadName = threadName;
    }

    @Override
    public void run() {
      // Exceptions are logged here instead of being thrown out of the scheduled task.
      try {
        publish(data, threadName);
      } catch (Exception e) {
        log.error("Failed to publish throwable", e);
      }
    }
  }
}
