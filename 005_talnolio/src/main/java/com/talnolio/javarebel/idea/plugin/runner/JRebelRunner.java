/*
 * Program runner for the JRebel executor that reuses the default Java runner and adds agent setup
 * through the shared JRebelRunnerCommon methods. execute first asks executeCommon whether to run,
 * then turns off the Maven scripts registry flag and remembers whether it did. Whichever of patch,
 * doExecute or doExecuteAsync runs first turns the flag back on and clears the record, so it is
 * restored at most once per launch.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.target.TargetEnvironmentAwareRunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public class JRebelRunner extends DefaultJavaProgramRunner implements JRebelRunnerCommon {

  /**
   * Per-runner state shared between execute and the later callbacks. It is true only between a
   * successful disable of the registry flag and its restore.
   */
  private boolean needToRestoreRegistry = false;

  @Override
  public void patch(@NotNull JavaParameters javaParameters, @Nullable RunnerSettings settings,
    @NotNull RunProfile runProfile, boolean beforeExecution) {
    // The in-progress marker is cleared in finally, so an exception while patching does not leave
    // it set.
    JRebelRunnerContext.setPatchingInProgress(true);
    restoreRegistryMavenUseScripts();
    try {
      super.patch(javaParameters, settings, runProfile, beforeExecution);
      // Runs after the default patching, so the agent arguments are applied on top of the default
      // parameters.
      patchCommon(JRebelExecutor.getInstance(), runProfile, javaParameters);
    } finally {
      JRebelRunnerContext.setPatchingInProgress(false);
    }
  }

  @Override
  public void execute(@NotNull ExecutionEnvironment env) throws ExecutionException {
    // When executeCommon refuses the run, nothing is launched and the registry flag is never
    // changed.
    boolean execute = executeCommon(env);
    if (execute) {
      needToRestoreRegistry = JRebelRunUtils.disableRegistryMavenUseScripts(env);
      super.execute(env);
    }
  }

  @Override
  public RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env) throws ExecutionException {
    // The WebSphere server.xml is updated before the process starts, so the server reads the
    // option that turns shared classes off.
    JRebelRunUtils.fixWebSphereServerXml(env.getRunProfile());
    restoreRegistryMavenUseScripts();
    try {
      return super.doExecute(state, env);
    } finally {
      // after all, we will show a notification if rebel.xml is incorrect for this run configuration
      RebelXmlCheck.checkRebelXmlAndDisplayNotification(env);
    }
  }

  @Override
  @NotNull
  protected Promise<RunContentDescriptor> doExecuteAsync(@NotNull TargetEnvironmentAwareRunProfileState state, @NotNull ExecutionEnvironment env) throws ExecutionException {
    restoreRegistryMavenUseScripts();
    return super.doExecuteAsync(state, env);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "JRebel Executor";
  }

  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return canRunCommon(executorId, runProfile);
  }

  private void restoreRegistryMavenUseScripts() {
    if (needToRestoreRegistry) {
      JRebelRunUtils.enableRegistryMavenUseScripts();
      needToRestoreRegistry = false;
    }
  }
}
