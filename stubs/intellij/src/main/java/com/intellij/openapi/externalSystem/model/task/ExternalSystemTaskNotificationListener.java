// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.task;

public interface ExternalSystemTaskNotificationListener {
    default void onStart(ExternalSystemTaskId id, String workingDir) {}
    default void onTaskOutput(ExternalSystemTaskId id, String text, boolean stdOut) {}
    default void onEnd(ExternalSystemTaskId id) {}
    default void onSuccess(ExternalSystemTaskId id) {}
    default void onFailure(ExternalSystemTaskId id, Exception e) {}
}
