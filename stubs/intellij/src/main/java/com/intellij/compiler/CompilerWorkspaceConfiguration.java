// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.compiler;

import com.intellij.openapi.project.Project;

public class CompilerWorkspaceConfiguration {
    public boolean MAKE_PROJECT_ON_SAVE;
    public static CompilerWorkspaceConfiguration getInstance(Project project) { return project.getService(CompilerWorkspaceConfiguration.class); }
}
