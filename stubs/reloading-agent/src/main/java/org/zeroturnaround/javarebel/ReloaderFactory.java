/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

import stubs.reloadingagent.HostReloader;

public final class ReloaderFactory {

  private ReloaderFactory() {
  }

  public static Reloader getInstance() {
    return HostReloader.INSTANCE;
  }
}
