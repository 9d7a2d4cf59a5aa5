package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.EnumSet;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The kinds of notifications the user turned off ("Don't show this again"), kept in the preferences.
 */
public class NotificationPermissions {

  private static final String KEY_PREFIX = "notifications.blocked.";

  public static boolean isBlocked(NotificationType type) {
    // A null type is never blocked, so notifications without a type always pass this check.
    return type != null && PreferencesWrapper.getInstance().getPrefs().getBoolean(KEY_PREFIX + type.name(), false);
  }

  public static void block(NotificationType type) {
    // The key uses the enum name, e.g. notifications.blocked.SYNC_RESULT_FAIL, so renaming a
    // constant loses the user's choice.
    PreferencesWrapper.getInstance().getPrefs().putBoolean(KEY_PREFIX + type.name(), true);
  }

  /** Shows every kind again. */
  public static void resetBlockedTypes() {
    for (NotificationType type : EnumSet.allOf(NotificationType.class)) {
      // Writes false for every type instead of removing the keys.
      PreferencesWrapper.getInstance().getPrefs().putBoolean(KEY_PREFIX + type.name(), false);
    }
  }

}
