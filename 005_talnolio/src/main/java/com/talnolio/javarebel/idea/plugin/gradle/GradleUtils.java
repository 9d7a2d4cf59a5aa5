/*
 * Base for helpers that report the Gradle plugin version and run a Gradle task, returning its text
 * output. Subclasses supply runTask, and GradleBuildListener is the shared collector they pass to
 * the task manager.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.deprecation.PluginManagerCompatibility;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Base for Gradle helpers: reports the installed Gradle plugin version and runs Gradle tasks.
 */
public abstract class GradleUtils {
  /**
   * Falls back to the IDE build number when the plugin reports no version, and returns "none" when
   * the plugin is missing or disabled.
   */
  public String getPluginVersion() {
    IdeaPluginDescriptor gradlePlugin = PluginManagerCompatibility.getPlugin(PluginId.findId("org.jetbrains.plugins.gradle"));
    if (gradlePlugin != null && gradlePlugin.isEnabled()) {
      String versionString = gradlePlugin.getVersion();
      if (versionString == null) {
        versionString = ApplicationInfo.getInstance().getBuild().toString();
      }
      return versionString;
    }
    return "none";
  }

  static class GradleBuildListener extends ExternalSystemTaskNotificationListenerAdapter {
    /**
     * StringBuffer synchronizes its methods, so appends from several callback threads are
     * serialized.
     */
    private final StringBuffer outputBuffer = new StringBuffer();

    @Override
    public void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, boolean stdOut) {
      // Standard output and error are appended alike, because the stdOut flag is not checked.
      outputBuffer.append(text);
    }

    String getOutput() {
      return outputBuffer.toString();
    }
  }

  public abstract String runTask(Project project, File gradleInit, File targetFile, String task) throws IOException;
}
