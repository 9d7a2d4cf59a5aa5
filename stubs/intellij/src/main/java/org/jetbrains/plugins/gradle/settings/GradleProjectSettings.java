// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.module.Module;

public class GradleProjectSettings {
    private String gradleJvm;
    private boolean resolveModulePerSourceSet = true;
    private boolean delegatedBuild = true;

    public String getGradleJvm() { return gradleJvm; }
    public void setGradleJvm(String gradleJvm) { this.gradleJvm = gradleJvm; }
    public boolean isResolveModulePerSourceSet() { return resolveModulePerSourceSet; }
    public void setResolveModulePerSourceSet(boolean value) { resolveModulePerSourceSet = value; }
    public void setDelegatedBuild(boolean value) { delegatedBuild = value; }
    public boolean getDelegatedBuild() { return delegatedBuild; }

    public static boolean isDelegatedBuildEnabled(Module module) {
        GradleProjectSettings settings = GradleSettings.getInstance(module.getProject()).getLinkedProjectSettings(module.getOptionValue("external.root.project.path"));
        return settings != null && settings.delegatedBuild;
    }
}
