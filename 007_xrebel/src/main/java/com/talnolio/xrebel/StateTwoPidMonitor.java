/*
 * ProcessMonitorBase variant whose state match accepts only a ProcessState with code 2.
 */
package com.talnolio.xrebel;

public class StateTwoPidMonitor extends ProcessMonitorBase {
  public StateTwoPidMonitor(int pid) {
    super(pid);
  }

  @Override
  protected boolean matchesState(ProcessState s) {
    return s.getCode() == 2;
  }
}
