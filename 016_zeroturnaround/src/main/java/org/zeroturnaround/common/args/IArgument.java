package org.zeroturnaround.common.args;

/**
 * One JVM argument, or a pattern of them, compared against the raw strings of a command line.
 */
public interface IArgument {

  /**
   * @param arg one raw argument as it stands in a command line (it may carry quotes)
   * @return true when <code>arg</code> is this argument
   */
  boolean matches(String arg);

  /**
   * @param arg a raw argument this one {@link #matches(String)}
   * @return that argument, of the same kind as this one
   */
  IArgument fromString(String arg);

  /**
   * @return this argument as one command line argument, written the way <code>formatter</code> says
   */
  String asString(ArgFormatter formatter);
}
