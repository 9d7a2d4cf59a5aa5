// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.service.task;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.externalSystem.model.ExternalSystemException;
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings;
import java.util.List;

/** The stand-in host has no Gradle: running tasks fails as a missing Gradle installation would. */
public class GradleTaskManager {
    public void executeTasks(ExternalSystemTaskId id, List<String> taskNames, String projectPath, GradleExecutionSettings settings, String jvmParametersSetup, ExternalSystemTaskNotificationListener listener) throws ExternalSystemException {
        // Always throws; IntelliJ's class runs the tasks with Gradle.
        throw new ExternalSystemException("Gradle is not available in this IDE");
    }
}
