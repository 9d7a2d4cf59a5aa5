// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Notification groups are those plugin.xml registers (notificationGroup id); the stand-in host registers them by id. */
public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();
    public static NotificationGroupManager getInstance() { return INSTANCE; }
    public NotificationGroup getNotificationGroup(String groupId) { return groups.get(groupId); }
    public void registerNotificationGroup(String groupId) { groups.putIfAbsent(groupId, new NotificationGroup(groupId)); }
}
