/*
 * Runs as a program patcher on plain Run and Debug launches. If the VM options already carry the
 * agent, it validates the project's license. Otherwise, when no patching is in progress on this
 * thread and the configuration type could take the agent, it shows a notification that the agent
 * is missing. Any failure is logged, so the launch continues.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.JavaProgramPatcher;
import com.intellij.openapi.project.Project;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.JRebelMissingInLaunchNotification;

public class PreRunChecks extends JavaProgramPatcher {

  private static final Log log = Log.getInstance(PreRunChecks.class);

  @Override
  public void patchJavaParameters(Executor executor, com.intellij.execution.configurations.RunProfile runProfile, JavaParameters javaParameters) {
    log.debug("Executor: " + executor.getClass().getName());

    if (runProfile instanceof com.intellij.execution.configurations.RunConfiguration) {
      checkConfiguration(executor, (com.intellij.execution.configurations.RunConfiguration) runProfile, javaParameters);
    }

  }

  private void checkConfiguration(Executor executor, com.intellij.execution.configurations.RunConfiguration runConfiguration, JavaParameters javaParameters) {

    // Executors with other ids skip every check.
    if (executor.getId().equals("Run") || executor.getId().equals("Debug")) {

      try {

        if (hasJRebelArgs(javaParameters)) {

          final Project project = runConfiguration.getProject();

          JRebelRunUtils.validateLicense(project);

        } else if (!JRebelRunnerContext.isPatchingInProgress() && canApplyJRebelToRunConfiguration(runConfiguration)) {
          //user runs Application without JRebel attached
          JRebelMissingInLaunchNotification.show();
        }

      } catch (final Throwable t) {
        // Throwables are caught and logged, so a failing check never stops the launch.
        log.error(t);
      }
    }
  }

  private boolean canApplyJRebelToRunConfiguration(RunConfiguration runConfiguration) {
    // The ApplicationConfiguration test also matches subclasses, while the other two require the
    // exact class name.
    return runConfiguration instanceof ApplicationConfiguration
      || runConfiguration.getClass().getName().equals("com.intellij.javaee.appServers.run.configuration.CommonStrategy") //JavaEE
      || runConfiguration.getClass().getName().equals("org.jetbrains.kotlin.idea.run.KotlinRunConfiguration"); //Kotlin
  }


  boolean hasJRebelArgs(JavaParameters javaParameters) {

    //looking for -javaagent:jrebel.jar OR -agentpath:jrebel.dll

    for (String vmParameter : javaParameters.getVMParametersList().getArray()) {

      // A match is either a -javaagent path ending in jrebel.jar or jrebel-bootstrap.jar, or an
      // -agentpath whose whole value fits the pattern. For example
      // "-agentpath:/lib/libjrebel64.so" and "-agentpath:jrebel32.dll=opt" match, but
      // "-agentpath:/lib/jrebel.so" does not, because 32 or 64 is required.
      if ((vmParameter.startsWith("-javaagent:")
        && (vmParameter.endsWith("jrebel.jar") || vmParameter.endsWith("jrebel-bootstrap.jar")))
        || (vmParameter.matches("-agentpath:.*jrebel((32)|(64))\\.((dll)|(dylib)|(so)).*"))) {
        return true;
      }
    }

    return false;
  }

}
