/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

public interface Reloader {

  /** The check runs before every reload, as long as it is otherwise reachable. */
  void addBeforeReloadCheck(Runnable check);
}
