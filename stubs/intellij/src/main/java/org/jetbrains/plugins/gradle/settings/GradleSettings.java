// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GradleSettings {
    private static final Map<Project, GradleSettings> INSTANCES = new WeakHashMap<>();
    private final Map<String, GradleProjectSettings> linked = new ConcurrentHashMap<>();
    public static synchronized GradleSettings getInstance(Project project) { return INSTANCES.computeIfAbsent(project, p -> new GradleSettings()); }
    public GradleProjectSettings getLinkedProjectSettings(String linkedProjectPath) { return linkedProjectPath == null ? null : linked.get(linkedProjectPath); }
    public void linkProject(String linkedProjectPath, GradleProjectSettings settings) { linked.put(linkedProjectPath, settings); }
}
