package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

/** One user notification as the renderer receives it. */
public class Notification {

  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private final MessageProducer messageProducer;
  private final NotificationType type;
  private final Map<NotificationLinkListener.UID, NotificationLinkListener> linkListeners;
  private final Map<String, String> properties;
  private final long timeToShowInMilliseconds;

  /**
   * Package-private: only the builder creates these.
   */
  Notification(Repeat repeat, Area area, Level level, MessageProducer messageProducer, NotificationType type,
      Map<NotificationLinkListener.UID, NotificationLinkListener> linkListeners, Map<String, String> properties,
      long timeToShowInMilliseconds) {
    this.repeat = repeat;
    this.area = area;
    this.level = level;
    this.messageProducer = messageProducer;
    this.type = type;
    this.linkListeners = linkListeners;
    this.properties = properties;
    this.timeToShowInMilliseconds = timeToShowInMilliseconds;
  }

  /** A value the sender attached (for example the name of the project it is about), or null. */
  public String getProperty(String key) {
    return properties.get(key);
  }

  /** How long the notification stays, or 0 for the IDE's default. */
  public long getTimeToShowInMilliseconds() {
    // Stays 0 when the builder never set a time.
    return timeToShowInMilliseconds;
  }

  public Repeat getRepeat() {
    return repeat;
  }

  public Area getArea() {
    return area;
  }

  public Level getLevel() {
    return level;
  }

  public MessageProducer getMessageProducer() {
    return messageProducer;
  }

  /** The kind the user may turn off, or null. */
  public NotificationType getType() {
    // A null type is never blocked, so such a notification cannot be turned off.
    return type;
  }

  public Map<NotificationLinkListener.UID, NotificationLinkListener> getLinkListeners() {
    // Read-only view; the renderer cannot add or remove listeners through it.
    return Collections.unmodifiableMap(linkListeners);
  }

  @Override
  public String toString() {
    return "Notification[" + level + ", " + area + ", " + messageProducer + "]";
  }
}
