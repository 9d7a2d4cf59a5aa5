// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class Notification {
    private final String groupId;
    private String title;
    private String content;
    private final NotificationType type;
    private NotificationListener listener;
    private Balloon balloon;
    private boolean expired;
    private Icon icon;
    private final List<AnAction> actions = new ArrayList<>();

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() { return groupId; }
    public String getTitle() { return title; }
    public Notification setTitle(String title) { this.title = title; return this; }
    public String getContent() { return content; }
    public Notification setContent(String content) { this.content = content; return this; }
    public NotificationType getType() { return type; }
    public Icon getIcon() { return icon; }
    public Notification setIcon(Icon icon) { this.icon = icon; return this; }
    public NotificationListener getListener() { return listener; }
    public Notification setListener(NotificationListener listener) { this.listener = listener; return this; }
    public Notification addAction(AnAction action) { actions.add(action); return this; }
    public List<AnAction> getActions() { return actions; }
    public Balloon getBalloon() { return balloon; }
    public void setBalloon(Balloon balloon) { this.balloon = balloon; }
    public boolean isExpired() { return expired; }
    public void expire() {
        expired = true;
        if (balloon != null) balloon.hide();
    }
    public void notify(Project project) { Notifications.Bus.notify(this, project); }
}
