/*
 * Summarizes a scheduled task by class, method and interface, and aggregates it by those three.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;

public class ScheduledTaskSummary extends EventSummary {
  public final String taskClass;
  public final String taskMethod;
  public final String taskInterface;

  /**
   * Attaches no mapping, so toEntryPoint falls back to this class's own aggregation.
   */
  public ScheduledTaskSummary(String taskClass, String taskMethod, String taskInterface) {
    this(taskClass, taskMethod, taskInterface, null);
  }

  public ScheduledTaskSummary(String taskClass, String taskMethod, String taskInterface, EventMapping mapping) {
    super(EventType.scheduler, mapping);
    this.taskClass = taskClass;
    this.taskMethod = taskMethod;
    this.taskInterface = taskInterface;
  }

  private ScheduledTaskSummary() {
    super(null);
    this.taskClass = null;
    this.taskMethod = null;
    this.taskInterface = null;
  }

  @Override
  public Aggregation toAggregation() {
    // taskInterface reaches the aggregation only when taskClass is a lambda or anonymous class:
    // "Tasks$$Lambda$2/9" gives ("Tasks$λ", taskMethod, taskInterface), while "Tasks" gives
    // ("Tasks", taskMethod, null).
    return LambdaAggregator.makeMethodAggregation(taskClass, taskMethod, taskInterface);
  }
}
