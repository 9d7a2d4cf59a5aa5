/*
 * Describes a scheduled task run: the constructor records the initial delay, period and task
 * class, toSourceInfo maps them into a ScheduledTaskInfo, and getSummary names the method the task
 * runs.
 */
package com.talnolio.xrebel;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.ScheduledTaskSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.source.ScheduledTaskInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ScheduledTaskData extends RequestData {

  public final long initialDelay;
  /**
   * In nanoseconds; the sign carries the schedule kind, which toSourceInfo reads.
   */
  public final long period;
  public final Class<?> taskClass;

  public ScheduledTaskData(long initialDelay, long period, Class<?> taskClass) {
    this.initialDelay = initialDelay;
    this.period = period;
    this.taskClass = taskClass;
  }

  @Override
  public SourceInfo toSourceInfo() {
    ScheduledTaskInfo.ScheduleType scheduleType;
    // 0 means one-time, positive means fixed rate and negative means fixed delay; for example, a
    // period of -5000000000 gives fixedDelay with a 5000 ms period after Math.abs.
    if (period == 0) {
      scheduleType = ScheduledTaskInfo.ScheduleType.oneTime;
    } else if (period > 0) {
      scheduleType = ScheduledTaskInfo.ScheduleType.fixedRate;
    } else {
      scheduleType = ScheduledTaskInfo.ScheduleType.fixedDelay;
    }
    Package pack = taskClass.getPackage();
    return new ScheduledTaskInfo(
      scheduleType,
      TimeUnit.NANOSECONDS.toMillis(initialDelay),
      TimeUnit.NANOSECONDS.toMillis(Math.abs(period)),
      getTaskClassName(taskClass),
      pack != null ? pack.getName() : ""
    );
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    String methodName;
    String interfaceName;
    // Callable tasks are reported as call on Callable, and everything else as run on Runnable.
    if (Callable.class.isAssignableFrom(taskClass)) {
      methodName = "call";
      interfaceName = Callable.class.getName();
    } else {
      methodName = "run";
      interfaceName = Runnable.class.getName();
    }
    return new ScheduledTaskSummary(taskClass.getName(), methodName, interfaceName, mapping);
  }

  protected static String getTaskClassName(Class<?> clazz) {
    // Top-level classes give their simple name; nested ones keep the outer chain, so
    // com.a.Outer$Inner becomes Outer$Inner once "com.a." is stripped.
    if (clazz.getEnclosingClass() == null) return clazz.getSimpleName();

    String className = clazz.getName();

    Package pack = clazz.getPackage();
    if (pack != null) {
      if (className.length() > pack.getName().length()) {
        className = className.substring(pack.getName().length() + 1);
      }
    }

    return className;
  }
}
