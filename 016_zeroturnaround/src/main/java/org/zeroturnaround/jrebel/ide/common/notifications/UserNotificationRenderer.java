package org.zeroturnaround.jrebel.ide.common.notifications;

/** Shows a user notification in the IDE. */
public interface UserNotificationRenderer {
  /**
   * source is the UserNotifications instance; exceptions thrown here are logged and dropped.
   */
  void render(Object source, Notification notification);
}
