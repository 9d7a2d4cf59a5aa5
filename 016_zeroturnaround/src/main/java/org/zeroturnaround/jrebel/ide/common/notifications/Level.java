package org.zeroturnaround.jrebel.ide.common.notifications;

/** Severity of a user notification. */
public enum Level {
  /**
   * NotificationProtocol matches these names case-insensitively, so renaming one changes the
   * accepted request values.
   */
  INFO, WARNING, ERROR
}
