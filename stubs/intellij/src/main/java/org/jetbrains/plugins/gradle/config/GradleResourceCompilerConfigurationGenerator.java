// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.config;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.project.Project;

public class GradleResourceCompilerConfigurationGenerator {
    private final Project project;
    public GradleResourceCompilerConfigurationGenerator(Project project) { this.project = project; }
    /**
     * Writes nothing here; the real generator writes the resource configuration for the build.
     */
    public void generateBuildConfiguration(CompileContext context) {}
}
