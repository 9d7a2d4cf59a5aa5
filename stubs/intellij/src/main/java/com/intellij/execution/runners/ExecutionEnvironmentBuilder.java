// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.DataContext;

public final class ExecutionEnvironmentBuilder {
    private final Executor executor;
    private final RunnerAndConfigurationSettings settings;

    private ExecutionEnvironmentBuilder(Executor executor, RunnerAndConfigurationSettings settings) {
        this.executor = executor;
        this.settings = settings;
    }

    public static ExecutionEnvironmentBuilder create(Executor executor, RunnerAndConfigurationSettings settings) throws ExecutionException {
        return new ExecutionEnvironmentBuilder(executor, settings);
    }

    /**
     * These three setters store nothing here; IntelliJ keeps their values.
     */
    public ExecutionEnvironmentBuilder contentToReuse(RunContentDescriptor contentToReuse) { return this; }
    public ExecutionEnvironmentBuilder dataContext(DataContext dataContext) { return this; }
    public ExecutionEnvironmentBuilder activeTarget() { return this; }

    public ExecutionEnvironment build() {
        ProgramRunner<?> runner = ProgramRunner.getRunner(executor.getId(), settings.getConfiguration());
        return new ExecutionEnvironment(executor, runner, settings, settings.getConfiguration().getProject());
    }
}
