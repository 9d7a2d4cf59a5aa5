// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.openapi.project.Project;

/** The stand-in host has no bundled Maven: the Java parameters of a Maven run cannot be made. */
public class MavenExternalParameters {
    public static JavaParameters createJavaParameters(Project project, MavenRunnerParameters parameters, Object coreSettings, MavenRunnerSettings runnerSettings, Object runConfiguration) throws ExecutionException {
        throw new ExecutionException("Maven home is not configured");
    }
}
