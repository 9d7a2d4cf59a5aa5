// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

public abstract class NotificationAction extends DumbAwareAction {
    public NotificationAction(String text) { super(text); }

    public static NotificationAction createSimple(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override public void actionPerformed(AnActionEvent e, Notification notification) { action.run(); }
        };
    }

    /**
     * Passes null for the notification; the platform passes the notification the action belongs
     * to.
     */
    @Override public final void actionPerformed(AnActionEvent e) { actionPerformed(e, null); }
    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
