// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.services;

import com.intellij.util.messages.Topic;

public interface ServiceEventListener {
    Topic<ServiceEventListener> TOPIC = new Topic<>("services topic", ServiceEventListener.class);

    void handle(ServiceEvent event);

    final class ServiceEvent {
        public final Class<?> contributorClass;
        private ServiceEvent(Class<?> contributorClass) { this.contributorClass = contributorClass; }
        public static ServiceEvent createResetEvent(Class<? extends ServiceViewContributor> contributorClass) { return new ServiceEvent(contributorClass); }
    }
}
