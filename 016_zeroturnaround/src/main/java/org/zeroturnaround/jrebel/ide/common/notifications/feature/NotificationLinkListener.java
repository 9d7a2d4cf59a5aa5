package org.zeroturnaround.jrebel.ide.common.notifications.feature;

import java.util.UUID;

/** Runs when the user clicks a link of a notification. */
public interface NotificationLinkListener {

  void onClick();

  /** The command (link href) of one link. */
  final class UID {
    private final String uid;

    private UID(String uid) {
      this.uid = uid;
    }

    public static UID create() {
      // A random UUID makes each command unique, and the "link-" prefix keeps it apart from the
      // NotificationType commands.
      return new UID("link-" + UUID.randomUUID());
    }

    public String getUid() {
      return uid;
    }

    @Override
    public boolean equals(Object o) {
      // Equality by the string alone, so two UIDs with the same text are the same map key.
      return o instanceof UID && ((UID) o).uid.equals(uid);
    }

    @Override
    public int hashCode() {
      return uid.hashCode();
    }

    @Override
    public String toString() {
      return uid;
    }
  }
}
