/*
 * Contract for watching a process: check liveness, block until it dies, and switch monitoring on
 * or off, with each switch returning a monitor.
 */
package com.talnolio.xrebel;

import java.io.IOException;

public interface ProcessMonitor {
  boolean isAlive() throws IOException, InterruptedException;

  void waitUntilDead() throws InterruptedException;

  ProcessMonitor disable() throws IOException, InterruptedException;

  ProcessMonitor enable() throws IOException, InterruptedException;
}
