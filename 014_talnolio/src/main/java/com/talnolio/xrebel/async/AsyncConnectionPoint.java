package com.talnolio.xrebel.async;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * A point in a trace where an asynchronous task was forked or joined: the class that made the task,
 * whether it is the fork, and the task's id.
 */
public class AsyncConnectionPoint {

  public final String className;
  public final boolean isForkPoint;
  /**
   * A join point reuses the fork's task id when it finds the started context. Otherwise it gets a
   * fresh id.
   */
  public final UUID taskId;
  /** The request that forked (or waits on) the task; weak, so a finished request can go. */
  public final WeakReference<RequestContext> contextRef;
  /** Set when an async context went on inside the request waiting at this join point. */
  public volatile boolean continuedAsync;

  public AsyncConnectionPoint(String className, boolean isForkPoint, UUID taskId, RequestContext context) {
    this.className = className;
    this.isForkPoint = isForkPoint;
    this.taskId = taskId;
    // contextRef.get() returns null once the request has been collected, so readers must check for
    // it.
    this.contextRef = new WeakReference<RequestContext>(context);
  }
}
