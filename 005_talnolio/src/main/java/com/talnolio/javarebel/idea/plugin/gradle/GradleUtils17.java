/*
 * Runs a single Gradle task for the project through a newly created GradleTaskManager and returns
 * the text the task printed. The run adds an init script and a rebel.rebelXmlDirectory property
 * that points at the target file.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.plugins.gradle.service.task.GradleTaskManager;
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;

/**
 * Runs Gradle tasks through the IDE's Gradle task manager and collects their output.
 */
public class GradleUtils17 extends GradleUtils {

  /**
   * The class has no fields, so one shared instance serves every caller.
   */
  private final static GradleUtils17 INSTANCE = new GradleUtils17();

  public static GradleUtils17 getInstance() {
    return INSTANCE;
  }

  public String runTask(Project project, File gradleInit, File targetFile, String task) throws IOException {
    GradleTaskManager taskManager = new GradleTaskManager();
    ExternalSystemTaskId externalSystemTaskId = ExternalSystemTaskId.create(GradleConstants.SYSTEM_ID, ExternalSystemTaskType.EXECUTE_TASK, project);
    String basePath = project.getBasePath();
    // The settings come from the project's Gradle configuration for its base path, with the init
    // script and the target's absolute path added as command-line arguments.
    GradleExecutionSettings settings =
      (GradleExecutionSettings) ExternalSystemApiUtil.getExecutionSettings(project, basePath, GradleConstants.SYSTEM_ID).withArguments(Arrays.asList("--init-script", gradleInit.getPath(), "-Prebel.rebelXmlDirectory=" + targetFile.getAbsolutePath()));
    GradleBuildListener listener = new GradleBuildListener();
    taskManager.executeTasks(externalSystemTaskId, Collections.singletonList(task), basePath, settings, "", listener);
    // Returns whatever output the listener has collected by the time executeTasks returns, with
    // standard output and error mixed together.
    return listener.getOutput();
  }
}
