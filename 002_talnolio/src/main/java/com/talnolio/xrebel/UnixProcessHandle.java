/*
 * Controls a Unix process by pid through the kill command, using signal 0 to probe liveness and
 * TERM or KILL to stop it. Both paths require a zero exit value. The exit code chosen by
 * isMissingProcessExit becomes false, and any other failure is rethrown.
 */
package com.talnolio.xrebel;

import java.io.IOException;

public class UnixProcessHandle extends PidHandle {

  public UnixProcessHandle(int pid) {
    super(pid);
  }

  @Override
  public boolean isAlive() throws IOException, InterruptedException {
    try {
      // kill -0 delivers no signal and only tests whether the pid can be signalled. Its output is
      // discarded.
      new ProcessCommand().command(String.format("kill -0 %d", pid))
                                .readOutput(true)
                                .redirectOutput(ProcessIoConfig.create().quiet())
                                .messageLogger(ProcessStreamMode.SILENT)
                                .execute()
                                .checkExitValue();

      return true; // no need to inspect the output
    } catch (ProcessExitException e) {
      if (isMissingProcessExit(e)) {
        return false;
      } else {
        throw e; // foreign error
      }
    }
  }

  @Override
  public void kill(boolean force) throws IOException, InterruptedException {
    // force selects KILL and otherwise TERM is used. The boolean returned by sendSignal is
    // dropped.
    sendSignal(force ? "kill" : "term");
  }

  public boolean sendSignal(String signal) throws IOException, InterruptedException {
    try {
      // The signal name is inserted after the dash as given, so "term" with pid 42 runs "kill
      // -term 42".
      new ProcessCommand().command(String.format("kill -%s %d", signal, pid))
                                .redirectOutput(ProcessIoConfig.create().verbose())
                                .execute()
                                .checkExitValue();
      return true;
    } catch (ProcessExitException e) {
      if (isMissingProcessExit(e)) {
        return false;
      } else {
        throw e; // foreign error
      }
    }
  }

  protected boolean isMissingProcessExit(ProcessExitException e) {
    // Exit code 1 is treated as "no such process". AlternateUnixProcessHandle overrides this with
    // 2.
    return e.getExitCode() == 1;
  }

}
