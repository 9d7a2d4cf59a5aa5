package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

/**
 * Handles the notification link commands that are the same in every IDE: the links of
 * {@link NotificationLinkListener}s and "Don't show this again" ({@link NotificationType#command}).
 */
public class CommonCommandHandler {

  /** True for the commands after which the notification is closed. */
  public static boolean shouldDismissNotification(String command) {
    // Must accept exactly the commands handle() runs, or a notification would stay open after its
    // link worked or close after a click that did nothing.
    return findType(command) != null || UserNotifications.getInstance().getLinkListener(command) != null;
  }

  /** Runs the command if it is a common one; returns whether it was. */
  public static boolean handle(String command) {
    NotificationType type = findType(command);
    if (type != null) {
      NotificationPermissions.block(type);
      return true;
    }
    NotificationLinkListener listener = UserNotifications.getInstance().getLinkListener(command);
    if (listener != null) {
      listener.onClick();
      return true;
    }
    return false;
  }

  /**
   * A null command finds nothing, since equalsIgnoreCase(null) is false.
   */
  private static NotificationType findType(String command) {
    for (NotificationType type : NotificationType.values()) {
      // Case-insensitive, so the href's case need not match the enum's command.
      if (type.command.equalsIgnoreCase(command)) {
        return type;
      }
    }
    return null;
  }
}
