// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** External-system facts of a module are the module's options (external.system.id, external.linked.project.id, ...), as the IDE stores them. */
public final class ExternalSystemApiUtil {
    private ExternalSystemApiUtil() {}

    public static boolean isExternalSystemAwareModule(ProjectSystemId systemId, Module module) {
        return systemId.getId().equals(module.getOptionValue("external.system.id"));
    }
    public static String getExternalProjectId(Module module) { return module.getOptionValue("external.linked.project.id"); }
    public static String getExternalProjectGroup(Module module) { return module.getOptionValue("external.project.group"); }
    public static String getExternalModuleType(Module module) { return module.getOptionValue("external.system.module.type"); }
    public static String getExternalRootProjectPath(Module module) { return module.getOptionValue("external.root.project.path"); }

    public static ExternalSystemExecutionSettings getExecutionSettings(Project project, String linkedProjectPath, ProjectSystemId externalSystemId) {
        // Ignores the project, path and system id and always returns fresh Gradle settings, unlike
        // the platform, which asks the given system's manager.
        return new org.jetbrains.plugins.gradle.settings.GradleExecutionSettings();
    }

    @SuppressWarnings("unchecked")
    public static <T> DataNode<T> find(DataNode<?> node, Key<T> key) {
        for (DataNode<?> child : node.getChildren()) if (child.getKey().equals(key)) return (DataNode<T>) child;
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> Collection<DataNode<T>> findAllRecursively(DataNode<?> node, Key<T> key) {
        List<DataNode<T>> result = new ArrayList<>();
        for (DataNode<?> n : findAllRecursively(node, (Predicate<DataNode>) d -> d.getKey().equals(key))) result.add((DataNode<T>) n);
        return result;
    }

    public static Collection<DataNode<?>> findAllRecursively(DataNode<?> node, Predicate<DataNode> predicate) {
        List<DataNode<?>> result = new ArrayList<>();
        for (DataNode<?> child : node.getChildren()) {
            if (predicate.test(child)) result.add(child);
            result.addAll(findAllRecursively(child, predicate));
        }
        return result;
    }
}
