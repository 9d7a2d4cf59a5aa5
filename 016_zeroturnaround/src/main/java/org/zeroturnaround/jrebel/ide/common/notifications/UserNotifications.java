package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Sends user notifications to the IDE's renderer. A notification is built with
 * {@link #startNotification} and shown by {@link NotificationBuilder#send()}: at once when built
 * immediate(), else when the renderer is set (notifications sent before the IDE is ready wait for it).
 * A notification whose type the user turned off, or whose condition fails, is not shown.
 */
public class UserNotifications {

  private static final Log log = Log.getInstance(UserNotifications.class);
  private static final UserNotifications INSTANCE = new UserNotifications();

  /**
   * Link command to listener, filled by send and read without the instance lock.
   */
  private final Map<String, NotificationLinkListener> linkListeners = new ConcurrentHashMap<>();
  /**
   * Guarded by this, as is renderer; holds non-immediate notifications sent while no renderer was
   * set.
   */
  private final List<Notification> pending = new ArrayList<>();
  private UserNotificationRenderer renderer;

  public static UserNotifications getInstance() {
    return INSTANCE;
  }

  public NotificationBuilder startNotification(Repeat repeat, Area area, Level level) {
    return new NotificationBuilder(repeat, area, level);
  }

  /** Set by the IDE's startup; pending notifications are shown now. */
  public void setRenderer(UserNotificationRenderer renderer) {
    List<Notification> toShow;
    // Swap under the lock, render outside it. Once renderer is set, a concurrent send renders
    // directly and can appear before the queued ones.
    synchronized (this) {
      this.renderer = renderer;
      toShow = new ArrayList<>(pending);
      pending.clear();
    }
    for (Notification n : toShow) {
      render(renderer, n);
    }
  }

  /** The listener of a link command, or null. */
  NotificationLinkListener getLinkListener(String command) {
    // Guards null because ConcurrentHashMap.get(null) throws NullPointerException.
    return command == null ? null : linkListeners.get(command);
  }

  private void dispatch(Notification notification, boolean immediate) {
    UserNotificationRenderer r;
    synchronized (this) {
      r = renderer;
      if (r == null) {
        // Immediate notifications without a renderer are only logged, never queued.
        if (immediate) {
          log.debug("No renderer for immediate {}", notification);
        } else {
          pending.add(notification);
        }
        return;
      }
    }
    render(r, notification);
  }

  private void render(UserNotificationRenderer r, Notification notification) {
    // A failing renderer is logged, so one bad notification does not stop a replay or the sender.
    try {
      r.render(this, notification);
    } catch (RuntimeException e) {
      log.error("Failed to show " + notification, e);
    }
  }

  /** Builds one notification. */
  public class NotificationBuilder {
    private final Repeat repeat;
    private final Area area;
    private final Level level;
    private MessageProducer message;
    private NotificationType type;
    private boolean immediate;
    /**
     * By default every notification passes.
     */
    private BiPredicate<Object, Notification> condition = (source, notification) -> true;
    private final Map<NotificationLinkListener.UID, NotificationLinkListener> links = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * 0 unless set, which means the IDE's default duration.
     */
    private long timeToShowInMilliseconds;

    NotificationBuilder(Repeat repeat, Area area, Level level) {
      this.repeat = repeat;
      this.area = area;
      this.level = level;
    }

    public NotificationBuilder setMessage(MessageProducer message) {
      this.message = message;
      return this;
    }

    public NotificationBuilder setType(NotificationType type) {
      this.type = type;
      return this;
    }

    public NotificationBuilder immediate() {
      this.immediate = true;
      return this;
    }

    /** Checked when the notification is about to be shown. */
    public NotificationBuilder setCondition(BiPredicate<Object, Notification> condition) {
      this.condition = condition;
      return this;
    }

    public NotificationBuilder addProperty(String key, String value) {
      properties.put(key, value);
      return this;
    }

    public NotificationBuilder setTimeToShowInMilliseconds(long timeToShowInMilliseconds) {
      this.timeToShowInMilliseconds = timeToShowInMilliseconds;
      return this;
    }

    public NotificationBuilder addLinkListener(NotificationLinkListener.UID uid, NotificationLinkListener listener) {
      links.put(uid, listener);
      return this;
    }

    public void send() {
      // Checked first, so a turned-off type neither runs its condition nor registers link
      // listeners.
      if (NotificationPermissions.isBlocked(type)) {
        log.debug("Notification type {} is turned off", type);
        return;
      }
      Notification notification = new Notification(repeat, area, level, message, type, links, properties, timeToShowInMilliseconds);
      // Tested at send time with this instance as source; a queued notification is not tested
      // again when the renderer shows it later.
      if (!condition.test(UserNotifications.this, notification)) {
        return;
      }
      for (Map.Entry<NotificationLinkListener.UID, NotificationLinkListener> e : links.entrySet()) {
        // Registered under the UID string, the link's command, before dispatch, so links work even
        // while the notification waits; a reused UID replaces the earlier listener.
        linkListeners.put(e.getKey().getUid(), e.getValue());
      }
      dispatch(notification, immediate);
    }
  }
}
