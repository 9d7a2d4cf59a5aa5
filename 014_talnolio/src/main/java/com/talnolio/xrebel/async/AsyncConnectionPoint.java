package com.talnolio.xrebel.async;

import java.util.UUID;

/**
 * A point in a trace where an asynchronous task was forked or joined: the class that made the task,
 * whether it is the fork, and the task's id.
 */
public class AsyncConnectionPoint {

  public final String className;
  public final boolean isForkPoint;
  public final UUID taskId;

  public AsyncConnectionPoint(String className, boolean isForkPoint, UUID taskId) {
    this.className = className;
    this.isForkPoint = isForkPoint;
    this.taskId = taskId;
  }
}
