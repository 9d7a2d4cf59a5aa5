// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
    private final Executor executor;
    private final ProgramRunner<?> runner;
    private final RunProfile runProfile;
    private final Project project;
    private final RunnerAndConfigurationSettings settings;

    public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunnerAndConfigurationSettings settings, Project project) {
        this(executor, runner, settings, settings.getConfiguration(), project);
    }

    public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunnerAndConfigurationSettings settings, RunProfile runProfile, Project project) {
        this.executor = executor;
        this.runner = runner;
        this.settings = settings;
        this.runProfile = runProfile;
        this.project = project;
    }

    public Executor getExecutor() { return executor; }
    public ProgramRunner<?> getRunner() { return runner; }
    public RunProfile getRunProfile() { return runProfile; }
    public Project getProject() { return project; }
    public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() { return settings; }
}
