// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface Notifications {
    Topic<Notifications> TOPIC = new Topic<>("Notifications", Notifications.class);

    default void notify(Notification notification) {}

    final class Bus {
        private Bus() {}
        /** The stand-in host shows a notification by publishing it on the application's Notifications.TOPIC. */
        public static void notify(Notification notification, Project project) {
            // Ignores project; the platform publishes on the project's bus when a project is
            // given.
            ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).notify(notification);
        }
        public static void notify(Notification notification) { notify(notification, null); }
    }
}
