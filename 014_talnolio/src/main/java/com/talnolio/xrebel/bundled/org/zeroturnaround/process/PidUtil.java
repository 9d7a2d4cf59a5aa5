package com.talnolio.xrebel.bundled.org.zeroturnaround.process;

import java.lang.management.ManagementFactory;

/**
 * PID of the current JVM.
 */
public class PidUtil {

  /**
   * The runtime name has the form "pid@hostname".
   */
  public static int getMyPid() {
    String name = ManagementFactory.getRuntimeMXBean().getName();
    // A name without '@' makes indexOf return -1, and substring then throws.
    return Integer.parseInt(name.substring(0, name.indexOf('@')));
  }
}
