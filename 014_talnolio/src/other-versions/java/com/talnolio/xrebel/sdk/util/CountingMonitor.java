/*
 * Keeps a per-thread nesting counter: the ThreadLocal gives each thread its own holder starting at
 * 0, enter and exit move it by one or by a given count, and isActive reports whether it is above
 * zero. Each CountingMonitor instance has its own ThreadLocal, so separate monitors count
 * independently.
 */
package com.talnolio.xrebel.sdk.util;

public class CountingMonitor {

  private static class MonitorHolder {
    int counter = 0;
  }

  private static class Monitor extends ThreadLocal<MonitorHolder> {

    @Override
    protected MonitorHolder initialValue() {
      return new MonitorHolder();
    }

    public MonitorHolder value() {
      return super.get();
    }

    public void enter() {
      value().counter++;
    }

    public void exit() {
      value().counter--;
    }

    public boolean isActive() {
      return value().counter > 0;
    }
  }

  private final Monitor monitor = new Monitor();

  public void enter() {
    monitor.enter();
  }

  public void exit() {
    monitor.exit();
  }

  public boolean isActive() {
    return monitor.isActive();
  }

  public int level() {
    return monitor.value().counter;
  }

  public void enter(int count) {
    final MonitorHolder value = monitor.value();
    value.counter+=count;
  }

  public void exit(int count) {
    final MonitorHolder value = monitor.value();
    value.counter-=count;
  }
}
