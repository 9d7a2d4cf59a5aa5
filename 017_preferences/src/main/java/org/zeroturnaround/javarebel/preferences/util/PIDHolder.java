package org.zeroturnaround.javarebel.preferences.util;

import java.lang.management.ManagementFactory;

/**
 * Id of this process, for telling apart the processes that share a preferences file.
 */
public class PIDHolder {

  /**
   * The runtime name has the form "pid@host"; the part before '@' is the process id.
   */
  public static final String ID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
}
