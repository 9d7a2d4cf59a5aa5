/*
 * Unix process handle variant that treats exit code 2, rather than 1, as the sign of a missing
 * process.
 */
package com.talnolio.xrebel;

public class AlternateUnixProcessHandle extends UnixProcessHandle {

  public AlternateUnixProcessHandle(int pid) {
    super(pid);
  }

  @Override
  protected boolean isMissingProcessExit(ProcessExitException e) {
    return e.getExitCode() == 2;
  }
}
