// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.*;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.JavaProgramPatcher;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.target.TargetEnvironmentAwareRunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * Runs a Java launch: the state's Java parameters are patched (patch: the program patchers, for the Run executor), then the
 * state is executed.
 */
public class DefaultJavaProgramRunner implements ProgramRunner<RunnerSettings> {
    @Override public String getRunnerId() { return "Run"; }

    @Override public boolean canRun(String executorId, RunProfile profile) {
        return "Run".equals(executorId) && profile instanceof RunConfigurationBase;
    }

    public void patch(JavaParameters javaParameters, RunnerSettings settings, RunProfile runProfile, boolean beforeExecution) {
        if (beforeExecution) JavaProgramPatcher.runCustomPatchers(javaParameters, DefaultRunExecutor.getRunExecutorInstance(), runProfile);
    }

    @Override
    public void execute(ExecutionEnvironment environment) throws ExecutionException {
        RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
        if (state == null) return;
        if (state instanceof JavaCommandLine) {
            JavaParameters parameters = ((JavaCommandLine) state).getJavaParameters();
            patch(parameters, null, environment.getRunProfile(), true);
        }
        if (state instanceof TargetEnvironmentAwareRunProfileState) doExecuteAsync((TargetEnvironmentAwareRunProfileState) state, environment);
        else doExecute(state, environment);
    }

    protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
        ExecutionResult result = state.execute(environment.getExecutor(), this);
        if (result == null) return null;
        // Only starts the process; IntelliJ also shows it in a run tab.
        if (result.getProcessHandler() != null) result.getProcessHandler().startNotify();
        return new RunContentDescriptor(result.getProcessHandler(), environment.getRunProfile().getName());
    }

    protected Promise<RunContentDescriptor> doExecuteAsync(TargetEnvironmentAwareRunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
        return Promises.resolvedPromise(doExecute(state, environment));
    }
}
