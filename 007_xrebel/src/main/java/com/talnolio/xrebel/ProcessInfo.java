/*
 * Polling monitor bound to a numeric pid, which also serves as its id in logs and toString.
 */
package com.talnolio.xrebel;

public abstract class ProcessInfo extends AbstractPollingMonitor {


  protected final int pid;
  
  public ProcessInfo(int pid) {
    this.pid = pid;
  }

  public int getPid() {
    return pid;
  }
  
  @Override
  public String getId() {
    return Integer.toString(pid);
  }
    
  
}
