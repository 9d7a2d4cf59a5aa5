// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.compiler.server;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import java.util.UUID;

public interface BuildManagerListener {
    Topic<BuildManagerListener> TOPIC = new Topic<>("Build Manager", BuildManagerListener.class);
    default void beforeBuildProcessStarted(Project project, UUID sessionId) {}
    default void buildStarted(Project project, UUID sessionId, boolean isAutomake) {}
    default void buildFinished(Project project, UUID sessionId, boolean isAutomake) {}
}
