/*
 * Chooses the ProcessInfo implementation from OsDetector flags checked in order, falling back to
 * ProcessMonitorBase when no flag is set.
 */
package com.talnolio.xrebel;

public class Processes {
  public static ProcessInfo create(int pid) {
    if (OsDetector.isVariantOs) {
      return new ProcessMonitorVariant(pid);
    } else if (OsDetector.isStateCheckOs || OsDetector.isOtherStateCheckOs) {
      return new StateTwoPidMonitor(pid);
    } else {
      return new ProcessMonitorBase(pid);
    }
  }
}
