// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.notification;

import javax.swing.Icon;

public class NotificationGroup {
    private final String displayId;
    public NotificationGroup(String displayId) { this.displayId = displayId; }
    public String getDisplayId() { return displayId; }
    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(displayId, title, content, type);
    }
    public Notification createNotification(String content, NotificationType type) {
        return new Notification(displayId, "", content, type);
    }
}
