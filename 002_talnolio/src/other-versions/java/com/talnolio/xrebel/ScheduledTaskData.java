/*
 * Holds the scheduling data for one task and converts it to a ScheduledTaskInfo with the schedule
 * type, delay and period in milliseconds, the task name and the package name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.ScheduledTaskInfo;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;

import java.util.concurrent.TimeUnit;

public class ScheduledTaskData extends RequestData {

  /**
   * Both times are in nanoseconds. The sign of period chooses the type: zero is one-time, positive
   * is fixed rate and negative is fixed delay.
   */
  public final long delay;
  public final long period;
  public final Class<?> taskClass;

  public ScheduledTaskData(long delay, long period, Class<?> taskClass) {
    this.delay = delay;
    this.period = period;
    this.taskClass = taskClass;
  }

  @Override
  public SourceInfo toSourceInfo() {
    ScheduledTaskInfo.ScheduleType type;
    if (period == 0) {
      type = ScheduledTaskInfo.ScheduleType.oneTime;
    } else if (period > 0) {
      type = ScheduledTaskInfo.ScheduleType.fixedRate;
    } else {
      type = ScheduledTaskInfo.ScheduleType.fixedDelay;
    }

    Package pkgInfo = taskClass.getPackage();
    // Both values are converted to truncated milliseconds; for example, a period of -1500000000
    // gives fixedDelay with 1500 ms. A class with no package gets an empty package name.
    return new ScheduledTaskInfo(type, TimeUnit.NANOSECONDS.toMillis(delay), TimeUnit.NANOSECONDS.toMillis(Math.abs(period)), getTaskName(taskClass), pkgInfo != null ? pkgInfo.getName() : "");
  }

  /**
   * Top-level classes use getSimpleName. Nested classes use the binary name without the package
   * prefix, so com.a.Outer$Inner gives Outer$Inner.
   */
  protected static String getTaskName(Class<?> taskClass) {
    if (taskClass.getEnclosingClass() == null) {
      return taskClass.getSimpleName();
    }

    String name = taskClass.getName();
    Package pkg = taskClass.getPackage();
    // Guards the substring when there is no package or when the name is not longer than the
    // package name.
    if (pkg == null || name.length() <= pkg.getName().length()) {
      return name;
    }

    return name.substring(pkg.getName().length() + 1);
  }
}
