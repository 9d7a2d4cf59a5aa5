// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.runners.ProgramRunner;

public final class ProgramRunnerUtil {
    private ProgramRunnerUtil() {}

    public static void executeConfiguration(RunnerAndConfigurationSettings configuration, Executor executor) {
        ExecutionEnvironment environment;
        try {
            environment = ExecutionEnvironmentBuilder.create(executor, configuration).build();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
        executeConfigurationAsync(environment, false, true, null);
    }

    /**
     * Runs at once, ignoring flags and callback, unlike IntelliJ.
     */
    public static void executeConfigurationAsync(ExecutionEnvironment environment, boolean showSettings, boolean assignNewId, ProgramRunner.Callback callback) {
        ProgramRunner<?> runner = environment.getRunner();
        if (runner == null) return;
        try {
            runner.execute(environment);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
