package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Map;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Turns the parameters of a notification request (title, message, level INFO/WARNING/ERROR,
 * sticky true/false) into a user notification of the project whose server received it: the
 * notification carries the property "notificationServerId".
 */
public class NotificationProtocol {

  public static final String PROPERTY_SERVER_ID = "notificationServerId";

  private final String serverId;

  public NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  public String getServerId() {
    return serverId;
  }

  /** Sends the notification the parameters describe; throws IllegalArgumentException without a message. */
  public void notify(Map<String, String> params) {
    String message = params.get("message");
    // A whitespace-only message counts as missing; the exception text becomes the 400 body.
    if (message == null || message.trim().isEmpty()) {
      throw new IllegalArgumentException("No message");
    }
    // Only an absent title gets the default; a present but empty one stays empty.
    String title = params.getOrDefault("title", "Notification");
    // Trimmed and case-insensitive, so " warning " gives WARNING; a missing or unknown level gives
    // INFO instead of failing.
    Level level = parseLevel(params.get("level"));
    // Only "true" in any case is sticky; absent or anything else gives ONCE.
    Repeat repeat = Boolean.parseBoolean(params.get("sticky")) ? Repeat.RECURRING : Repeat.ONCE;
    // Immediate: sent before the renderer is set, the notification is dropped, not queued.
    UserNotifications.getInstance()
        .startNotification(repeat, Area.JREBEL, level)
        .setMessage(new HtmlMessageProducer(title, message))
        .addProperty(PROPERTY_SERVER_ID, serverId)
        .immediate()
        .send();
  }

  private static Level parseLevel(String level) {
    if (level != null) {
      for (Level l : Level.values()) {
        if (l.name().equalsIgnoreCase(level.trim())) {
          return l;
        }
      }
    }
    return Level.INFO;
  }
}
