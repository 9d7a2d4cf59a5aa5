/*
 * Controls a Windows process by pid, using wmic for liveness and taskkill to stop it. A process
 * counts as alive when its pid appears in the wmic output. A non-forced kill runs only when
 * killable is set, and killTree adds /T to the command.
 */
package com.talnolio.xrebel;

import java.io.IOException;

public class WindowsProcessHandle extends PidHandle {

  private boolean killable;
  private boolean killTree;

  public WindowsProcessHandle(int pid) {
    super(pid);
  }

  @Override
  public boolean isAlive() throws IOException, InterruptedException {
    ProcessResult result = new ProcessCommand().command(String.format("wmic process where ProcessId=%d get ProcessId", pid))
      .readOutput(true)
      .redirectOutput(ProcessIoConfig.create().quiet())
      .messageLogger(ProcessStreamMode.SILENT)
      .execute()
      .checkExitValue();

    return result.outputString().contains(String.valueOf(pid));
  }

  @Override
  public void kill(boolean force) throws IOException, InterruptedException {
    if (force || killable) {
      taskKill(force);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public boolean taskKill(boolean force) throws IOException, InterruptedException {
    try {
      // With killTree and force both set, pid 42 produces "taskkill /T /F /PID 42".
      new ProcessCommand().command(String.format("taskkill%s%s /PID %d",
        killTree ? " /T" : "",
        force ? " /F" : "",
        pid))
        .redirectOutput(ProcessIoConfig.create().verbose())
        .execute()
        .checkExitValue();
      return true;
    } catch (ProcessExitException e) {
      // Exit code 1 triggers a liveness recheck: if the process is still running the exception is
      // rethrown, and if it is gone the method returns false. Exit code 128 returns false without
      // a recheck.
      if (e.getExitCode() == 1) {
        if (isAlive()) {
          throw e;
        } else {
          return false;
        }
      } else if (e.getExitCode() == 128) {
        return false;
      } else {
        throw e; // an unexpected failure
      }
    }
  }
}
