package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The debug runner of the JRebel Debug executor: a debug launch patched with the agent as
 * {@link JRebelRunner} patches a run.
 */
public class JRebelDebugRunner extends GenericDebuggerRunner implements JRebelRunnerCommon {

  @Override
  public void patch(@NotNull JavaParameters javaParameters, @Nullable RunnerSettings settings,
    @NotNull RunProfile runProfile, boolean beforeExecution) {
    // The flag covers the whole patch, including the superclass's part. The finally clears it even
    // when patching throws, so a failed launch cannot leave it set.
    JRebelRunnerContext.setPatchingInProgress(true);
    try {
      super.patch(javaParameters, settings, runProfile, beforeExecution);
      // The agent is added after the debugger has made its own changes to the parameters.
      patchCommon(JRebelDebugExecutor.getInstance(), runProfile, javaParameters);
    } finally {
      JRebelRunnerContext.setPatchingInProgress(false);
    }
  }

  @Override
  public void execute(@NotNull ExecutionEnvironment env) throws ExecutionException {
    // Nothing is launched when executeCommon returns false.
    if (executeCommon(env)) {
      super.execute(env);
    }
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return JRebelDebugExecutor.EXECUTOR_ID;
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return canRunCommon(executorId, runProfile);
  }
}
