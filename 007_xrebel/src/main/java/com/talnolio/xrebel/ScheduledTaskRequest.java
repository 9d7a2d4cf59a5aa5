/*
 * Records a scheduled task's initial delay, period and class, and converts them into a
 * ScheduledTaskInfo. The sign of the period selects the schedule kind, and both times are treated
 * as nanoseconds and reported in milliseconds.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.ScheduledTaskInfo;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;

import java.util.concurrent.TimeUnit;

public class ScheduledTaskRequest extends RequestData
{
  public final long initialDelay;
  public final long period;
  public final Class<?> taskClass;

  public ScheduledTaskRequest(long initialDelay, long period, Class<?> taskClass)
  {
    this.initialDelay = initialDelay;
    this.period = period;
    this.taskClass = taskClass;
  }

  @Override
  public SourceInfo toSourceInfo() {
    // A zero period means one-time, a positive period fixed-rate and a negative period
    // fixed-delay. For example, -2000000000 gives fixedDelay with a period of 2000 ms, because
    // Math.abs removes the sign.
    ScheduledTaskInfo.ScheduleType type = this.period == 0L ? ScheduledTaskInfo.ScheduleType.oneTime : this.period > 0L ? ScheduledTaskInfo.ScheduleType.fixedRate : ScheduledTaskInfo.ScheduleType.fixedDelay;

    Package pack = this.taskClass.getPackage();
    return new ScheduledTaskInfo(type, TimeUnit.NANOSECONDS.toMillis(this.initialDelay), TimeUnit.NANOSECONDS.toMillis(Math.abs(this.period)), getClassName(this.taskClass), pack != null ? pack.getName() : "");
  }

  protected static String getClassName(Class<?> clazz)
  {
    // Top-level classes use their simple name. For a nested class, the package prefix and its dot
    // are stripped from the binary name, so com.app.Outer$Task becomes "Outer$Task".
    if (clazz.getEnclosingClass() == null) {
      return clazz.getSimpleName();
    }

    String name = clazz.getName();
    Package pack = clazz.getPackage();
    if ((pack != null) && (name.length() > pack.getName().length())) {
      return name.substring(pack.getName().length() + 1);
    }
    return name;
  }
}
