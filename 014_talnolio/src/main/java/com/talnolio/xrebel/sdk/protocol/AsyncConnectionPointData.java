package com.talnolio.xrebel.sdk.protocol;

import java.util.UUID;

/**
 * Marks where a traced flow forks into, or joins back from, an async context. Instances are listed
 * in StackNodeData.asyncConnectionPoints.
 */
public class AsyncConnectionPointData {

  public enum AsyncType {
    /** Indicator that a new asynchronous flow is being forked to a separate thread. */
    fork,

    /** Indicator that the asynchronous flow is complete and joined with its parent. */
    join
  }

  /** Whether this is a fork of a new async flow or join with an existing one. */
  public final AsyncType type;

  /** The ID of the async flow that is being forked or joined. */
  public final UUID contextId;

  /** The classname featuring the forked worker thread. */
  public final String taskClassName;

  /**
   * Leaves every field null, so a point built this way has no type, context or task class.
   */
  public AsyncConnectionPointData() {
    this.type = null;
    this.contextId = null;
    this.taskClassName = null;
  }

  /**
   * A representation of a point of entry or exit from an async context.
   *
   * @param type the type of the async operation
   * @param contextId UUID uniquely identifying the async context
   * @param taskClassName class name of the async task that starts (or ends) a new async context
   */
  public AsyncConnectionPointData(AsyncType type, UUID contextId, String taskClassName) {
    this.type = type;
    this.contextId = contextId;
    this.taskClassName = taskClassName;
  }
}
