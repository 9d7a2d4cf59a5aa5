/*
 * Shared launch logic for the plugin's runners, which supply only a runner id. canRunCommon
 * filters by executor, configuration type and proxy state. executeCommon decides whether a launch
 * may proceed, checking the license and preparing a Gradle init script. patchCommon pushes the
 * Java parameters through every registered program patcher, among them ArgumentPatcher, which adds
 * the agent only for the plugin's own executors.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.JavaProgramPatcher;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.runner.gradle.GradleRunnerUtils;
import com.talnolio.javarebel.idea.plugin.runner.gradle.JRebelGradleProjectResolver;
import com.talnolio.javarebel.idea.plugin.settings.IntellijProxyProvider;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public interface JRebelRunnerCommon {

  @NotNull
  String getRunnerId();

  /**
   * Each registered patcher runs on the same JavaParameters inside a read action; a null profile
   * leaves the parameters untouched.
   */
  default void patchCommon(Executor executor, RunProfile runProfile, JavaParameters javaParameters) {
    if (runProfile != null) {
      try {
        Field ep_name = JavaProgramPatcher.class.getDeclaredField("EP_NAME");
        ep_name.setAccessible(true);
        JavaProgramPatcher[] extensions = ((ExtensionPointName<JavaProgramPatcher>) ep_name.get(null)).getExtensions();

        Application application = ApplicationManager.getApplication();

        for (JavaProgramPatcher patcher : extensions) {
          application.runReadAction((Runnable) () ->
            patcher.patchJavaParameters(executor, runProfile, javaParameters));
        }
      } catch (ReflectiveOperationException e) {
        // A reflection failure is rethrown unchecked, so the launch fails rather than running
        // unpatched.
        throw new RuntimeException(e);
      }
    }
  }

  default boolean executeCommon(@NotNull ExecutionEnvironment env) {
    Project project = env.getProject();
    AgentSelection selection = RebelAgentSelectionManager.getInstance(project).getSelection();
    // True when the ignore flag is set, when JRebel is off in the selection, or when license
    // validation passes; validation runs only if the first two are false.
    final boolean canExecute = ignoreLicenseOnStartup || !selection.isJRebelEnabled() || JRebelRunUtils.validateLicense(project);

    // Auto-compile is notified of the launch only when it proceeds with JRebel on.
    if (canExecute && selection.isJRebelEnabled()) {
      AutoCompileFeature.getInstance().notifyProjectLaunched(project);
    }

    //Gradle runs get a JRebel init script for the next execution.
    if (canExecute && isGradleRunProfile(env.getRunProfile())) {
      ExternalSystemRunConfiguration rc = (ExternalSystemRunConfiguration) env.getRunProfile();
      String script = GradleRunnerUtils.createJRebelInitScriptContent(project, rc.getSettings().getTaskNames(), rc);
      // A null script means no init script is handed on for this run.
      if (script != null) {
        JRebelGradleProjectResolver.setInitScriptForNextExecution(script);
      }
    }

    return canExecute;
  }

  default boolean canRunCommon(String executorId, RunProfile runProfile) {
    final String runnerId = getRunnerId();
    // Every test must pass; for example a RemoteConfiguration is refused even when it is
    // locatable.
    return executorId.equals(runnerId) &&
      runProfile instanceof RunConfigurationBase &&
      !isProxyComputationBlocking(((RunConfigurationBase) runProfile).getProject()) &&
      (runProfile instanceof LocatableConfigurationBase ||
        //PluginRunConfiguration is matched by its class name
        runProfile.getClass().getSimpleName().equals("PluginRunConfiguration")
      ) &&
      !(runProfile instanceof RemoteConfiguration);
  }

  /**
   * Patches the Java parameters with the JRebel agent when launched through a JRebel executor.
   */
  class ArgumentPatcher extends JavaProgramPatcher {
    @Override
    public void patchJavaParameters(Executor executor, RunProfile profile, JavaParameters javaParameters) {
      // Profiles launched by other executors pass through unchanged.
      if (profile instanceof RunConfiguration
        && (executor instanceof JRebelExecutor || executor instanceof JRebelDebugExecutor)) {

        JavaVM jvm = DetectJVM.getJVM(javaParameters, (RunConfiguration) profile);
        JRebelRunUtils.patch(javaParameters, profile, jvm);
      }
    }
  }

  /**
   * This is implicitly static and final, read once when the interface initialises; parseBoolean
   * gives false for a missing property or any value but "true" in any case.
   */
  boolean ignoreLicenseOnStartup = Boolean.parseBoolean(JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.ignore.license"));

  static boolean isProxyComputationBlocking(@NotNull Project project) {
    // While this holds, canRunCommon refuses the profile.
    return IntellijProxyProvider.getInstance().isComputingProxySettings() && RebelAgentSelectionManager.getInstance(project).getSelection().isJRebelEnabled();
  }

  static boolean isGradleRunProfile(RunProfile runProfile) {
    if (!(runProfile instanceof ExternalSystemRunConfiguration)) return false;
    ExternalSystemRunConfiguration externalConf = (ExternalSystemRunConfiguration) runProfile;
    // The type is matched by class name, so Gradle classes need not be loaded here; any other
    // external system type gives false.
    final String typeClassName = externalConf.getType().getClass().getName();
    return "org.jetbrains.plugins.gradle.service.execution.GradleExternalTaskConfigurationType".equals(typeClassName);
  }
}
