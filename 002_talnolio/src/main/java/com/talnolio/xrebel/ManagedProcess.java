package com.talnolio.xrebel;

import java.io.IOException;

/**
 * Contract for a watched process covering liveness polling, blocking until exit, and graceful or
 * forced termination that returns a handle.
 */
public interface ManagedProcess {
  boolean isAlive() throws IOException, InterruptedException;

  void waitForExit() throws InterruptedException;

  /**
   * Forcefully terminates the process
   */
  ManagedProcess forceKill() throws IOException, InterruptedException;

  ManagedProcess terminate() throws IOException, InterruptedException;
}
