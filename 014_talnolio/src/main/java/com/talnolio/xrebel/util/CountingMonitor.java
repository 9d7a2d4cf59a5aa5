/*
 * Keeps a nesting counter per thread for each instance. enter raises the count, exit lowers it,
 * and isActive reports whether the current thread's count is above zero. Calls must be paired on
 * the same thread. enter(c) and exit(c) move the count by c at once.
 */
package com.talnolio.xrebel.util;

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
      return get();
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
  
  public void enter(int c) {
    monitor.value().counter += c;
  }
  
  public void exit(int c) {
    monitor.value().counter -= c;
  }
  
}
