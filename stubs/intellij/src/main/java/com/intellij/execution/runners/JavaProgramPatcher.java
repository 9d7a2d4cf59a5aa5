// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class JavaProgramPatcher {
    private static final ExtensionPointName<JavaProgramPatcher> EP_NAME = new ExtensionPointName<>("com.intellij.java.programPatcher");

    public static void runCustomPatchers(JavaParameters javaParameters, Executor executor, RunProfile runProfile) {
        if (runProfile != null) {
            for (JavaProgramPatcher patcher : EP_NAME.getExtensionList()) patcher.patchJavaParameters(executor, runProfile, javaParameters);
        }
    }

    public abstract void patchJavaParameters(Executor executor, RunProfile configuration, JavaParameters javaParameters);
}
