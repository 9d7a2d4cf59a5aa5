package org.zeroturnaround.jrebel.ide.common.notifications;

/** ONCE: the notification goes away by itself; RECURRING: it stays until the user closes it. */
public enum Repeat {
  /**
   * A request's sticky=true gives RECURRING.
   */
  ONCE, RECURRING
}
