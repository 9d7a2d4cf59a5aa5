// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.debugger.impl;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.JavaProgramPatcher;

/** The debug runner: runs a launch as DefaultJavaProgramRunner does, for the Debug executor. */
public class GenericDebuggerRunner extends DefaultJavaProgramRunner {
    @Override public String getRunnerId() { return "Debug"; }
    @Override public boolean canRun(String executorId, RunProfile profile) {
        return "Debug".equals(executorId) && profile instanceof RunConfigurationBase;
    }
    @Override public void patch(JavaParameters javaParameters, RunnerSettings settings, RunProfile runProfile, boolean beforeExecution) {
        if (beforeExecution) JavaProgramPatcher.runCustomPatchers(javaParameters, DefaultDebugExecutor.getDebugExecutorInstance(), runProfile);
    }
}
