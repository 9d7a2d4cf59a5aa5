// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ProgramRunner<Settings extends RunnerSettings> {
    ExtensionPointName<ProgramRunner<?>> PROGRAM_RUNNER_EP = new ExtensionPointName<>("com.intellij.programRunner");

    static ProgramRunner<?> getRunner(String executorId, RunProfile settings) {
        for (ProgramRunner<?> runner : PROGRAM_RUNNER_EP.getExtensionList()) {
            if (runner.canRun(executorId, settings)) return runner;
        }
        return null;
    }

    String getRunnerId();
    boolean canRun(String executorId, RunProfile profile);
    void execute(ExecutionEnvironment environment) throws ExecutionException;

    interface Callback {
        void processStarted(RunContentDescriptor descriptor);
    }
}
