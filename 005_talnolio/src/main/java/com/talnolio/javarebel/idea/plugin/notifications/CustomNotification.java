package com.talnolio.javarebel.idea.plugin.notifications;

/**
 * Notifications built "by hand", such as
 * {@link com.talnolio.javarebel.idea.plugin.notifications.nps.NPSNotificationWrapper},
 * that are handled the same way as the rest. They are added to a queue and
 * each one is shown only after the previously shown one has been closed.
 */
public interface CustomNotification {
  
  /**
   * Called on the event dispatch thread when this notification reaches the head of the popup
   * queue; the next queued one waits until a listener's onClose runs.
   */
  public void showNotification();
  
  public void addListener(NotificationListener listener);
  
  public static interface NotificationListener {
    
    /**
     * Must be called exactly once per shown notification, or the popup queue stays blocked.
     */
    public void onClose();
    
  }
  
}
