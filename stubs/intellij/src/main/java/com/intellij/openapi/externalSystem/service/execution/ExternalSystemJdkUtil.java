// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;

public final class ExternalSystemJdkUtil {
    private ExternalSystemJdkUtil() {}
    public static Sdk getJdk(Project project, String jdkName) {
        Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
        return sdk != null && (jdkName == null || jdkName.equals(sdk.getName())) ? sdk : null;
    }
    public static Pair<String, Sdk> getAvailableJdk(Project project) {
        Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
        return sdk == null ? null : Pair.create(sdk.getName(), sdk);
    }
}
