/*
 * Builds a Groovy Gradle init script that, once the task graph is ready, appends JRebel JVM
 * arguments to matching JavaExec and Test tasks. Task names come from the given list or, when
 * every given name is empty, from the run configuration's script parameters, with options and
 * surrounding quotes stripped. The arguments are the additions that JRebelRunUtils computes for
 * the JVM found through the project's linked Gradle settings. If no JVM is found, the lookup fails
 * or there are no additions, the result is null.
 */
package com.talnolio.javarebel.idea.plugin.runner.gradle;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleRunnerUtils {
  private static final Log log = Log.getInstance(GradleRunnerUtils.class);

  @Nullable
  public static String createJRebelInitScriptContent(@NotNull Project project, @NotNull List<String> taskNames, @NotNull RunConfiguration rc) {
    List<String> allTaskNames = resolveTaskNames(taskNames, rc);
    // Renders the names as a Groovy list literal, so [run, :app:test] becomes ["run",
    // ":app:test"].
    String names = "[\"" + StringUtil.join(allTaskNames, "\", \"") + "\"]";
    List<String> jrebelArgs = getJRebelArguments(project, rc);
    // Null is returned here instead of a script that would add nothing to any task.
    if (jrebelArgs.isEmpty()) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // A task matches only if it is a JavaExec or Test and either its simple name or its full path,
    // such as ":app:run", appears in the list.
    sb.append("gradle.taskGraph.whenReady {TaskExecutionGraph taskGraph ->\n")
        .append("    taskGraph.allTasks.each { task ->\n");
    // only allow execution tasks of relevant type
    sb.append("        if ((task instanceof org.gradle.api.tasks.JavaExec || task instanceof org.gradle.api.tasks.testing.Test) && (")
        .append(names).append(".contains(task.name) || ").append(names).append(".contains(task.path))) {\n");
    for (String arg : jrebelArgs) {
      // Each argument becomes a separate append inside a single-quoted Groovy string, which is why
      // getJRebelArguments escapes it first.
      sb.append("            ").append("task.jvmArgs += '").append(arg).append("'\n");
    }
    sb.append("        }\n")
        .append("    }\n")
        .append("}");
    return sb.toString();
  }

  private static List<String> resolveTaskNames(List<String> taskNames, @NotNull RunConfiguration rc) {
    List<String> allTaskNames = new LinkedList<>(taskNames); // taskNames might not be mutable
    if (rc instanceof ExternalSystemRunConfiguration) {
      String scriptParameters = ((ExternalSystemRunConfiguration) rc).getSettings().getScriptParameters();
      // Script parameters are used only when no given name is non-empty. For example, [""] with
      // "clean run --info" becomes ["", "clean", "run", "--info"], and the next step reduces that
      // to ["", "clean", "run"].
      if (allTaskNames.stream().noneMatch(taskName -> !(taskName.isEmpty())) && scriptParameters != null && !scriptParameters.isEmpty()) {
        allTaskNames.addAll(Arrays.asList(scriptParameters.split("\\s+")));
        // let subsequent step filter out options
      }
    }
    allTaskNames = extractTaskNamesFromGradleParameters(allTaskNames);
    return allTaskNames;
  }

  /**
   * Skips options before the first task name and stops at the first option after one. For example,
   * ["--offline", "\"run\"", "--info", "test"] gives ["run"], with the quotes at both ends
   * removed.
   */
  private static List<String> extractTaskNamesFromGradleParameters(List<String> params) {
    List<String> taskNames = new LinkedList<>();
    for (String param : params) {
      if (!param.startsWith("-")) {
        taskNames.add(param.replaceAll("((^\\\"+)|(\\\"+$))", ""));
      } else if (!taskNames.isEmpty()) {
        // an option after the task names ends the task list
        break;
      }
    }
    return taskNames;
  }


  @NotNull
  private static List<String> getJRebelArguments(@NotNull Project project, @NotNull RunConfiguration rc) {
    List<String> result = new ArrayList<>();
    ArgChanges changes = getJRebelArgChanges(project, rc);
    // A missing JVM and a failed lookup both end here as an empty list, so callers cannot tell
    // them apart.
    if (changes == null) {
      return Collections.emptyList();
    }
    for (IArgument arg : changes.additions) {
      // Windows uses the SHORT_FILE_NAMES format and other systems use ID; only the additions are
      // turned into script arguments.
      String rendered = arg.asString(EnvironmentUtil.isWindows() ? ArgFormatter.SHORT_FILE_NAMES : ArgFormatter.ID);
      // Backslashes are doubled before quotes are escaped, so C:\a\it's becomes C:\\a\\it\'s and
      // the backslash added before the quote is not doubled again.
      result.add(rendered.replace("\\", "\\\\").replace("'", "\\'")); // escape for the single-quoted Groovy string
    }
    return result;
  }

  @Nullable
  private static ArgChanges getJRebelArgChanges(@NotNull Project project, @NotNull RunConfiguration rc) {
    JavaVM javaVM = getJavaVm(project);
    if (javaVM == null) {
      log.debug("Not JRebel launch");
      return null;
    }
    try {
      // Any exception from computing the changes is logged and turned into null, so the launch
      // gets no script instead of an error.
      return JRebelRunUtils.getArgChanges(javaVM, rc, project);
    } catch (Exception e) {
      log.error("Failed to look up JRebel args", e);
    }
    return null;
  }

  @Nullable
  private static JavaVM getJavaVm(@NotNull Project project) {
    Sdk jdk = getGradleJvmFromConfiguration(project);
    if (jdk != null) {
      return DetectJVM.getJavaVM(jdk);
    }
    return null;
  }

  @Nullable
  private static Sdk getGradleJvmFromConfiguration(@NotNull Project project) {
    // Only the Gradle settings linked at the project's base path are consulted; without them no
    // JDK is looked up.
    GradleProjectSettings settings = GradleSettings.getInstance(project).getLinkedProjectSettings(project.getBasePath());
    if (settings != null) {
      try {
        String gradleJvm = settings.getGradleJvm();
        // A null from this lookup is returned as is; the fallback below runs only when this step
        // throws.
        return ExternalSystemJdkUtil.getJdk(project, gradleJvm);
      } catch (Exception exception) {
        log.error("Could not look up configured jdk", exception);
      }
      try {
        // The fallback takes whichever JDK the platform reports as available, using the Sdk half
        // of the pair.
        Pair<String, Sdk> jdk = ExternalSystemJdkUtil.getAvailableJdk(project);
        if (jdk == null) {
          return null;
        }
        return jdk.second;
      } catch (Exception exception) {
        log.error("Could not look up any configured jdk", exception);
      }
    }
    return null;
  }
}
