/*
 * Describes a scheduled task by its class: its package, full name and nested-aware short name, the
 * entry method it runs and the scheduling period, plus an initial delay set after construction.
 */
package com.talnolio.xrebel.sdk.scheduler;

import java.util.concurrent.Callable;

public class ScheduledFutureTaskContext {

  private final String packageName;
  private final String className;
  private final String simpleName;
  private final String taskMethod;
  private final Class<?> taskClass;
  private final long period;
  private long initialDelay;

  ScheduledFutureTaskContext(Class<?> taskClass, long period) {
    Package clazzPackage = taskClass.getPackage();
    // A class with no package gets an empty package name.
    packageName = (clazzPackage != null) ? clazzPackage.getName() : "";
    this.simpleName = getClassName(taskClass);
    this.className = taskClass.getName();
    this.taskClass = taskClass;

    // A class implementing Callable reports "call" even if it also implements Runnable; all others
    // report "run".
    boolean isCallable = Callable.class.isAssignableFrom(taskClass);
    taskMethod = (isCallable) ? "call" : "run";

    this.period = period;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public String getClassName() {
    return this.className;
  }

  public String getSimpleName() {
    return this.simpleName;
  }

  public String getTaskMethod() {
    return this.taskMethod;
  }

  public Class<?> getTaskClass() {
    return taskClass;
  }

  public long getPeriod() {
    return period;
  }

  public void setInitialDelay(long initialDelay) {
    this.initialDelay = initialDelay;
  }

  public long getInitialDelay() {
    return initialDelay;
  }

  /**
   * Top-level classes use getSimpleName; a nested class drops its package prefix and dot, so
   * a.b.Outer$Inner becomes Outer$Inner.
   */
  public static String getClassName(Class<?> clz) {
    if (clz.getEnclosingClass() == null) {
      return clz.getSimpleName();
    }

    String name = clz.getName();
    Package pkg = clz.getPackage();

    if (pkg != null && name.length() > pkg.getName().length()) {
      return name.substring(pkg.getName().length() + 1);
    }
    return name;
  }

}
