/*
 * Generates a rebel.xml for an IDE module by running the jrebel-maven-plugin generate goal in an
 * external Maven process. generateRebelXml finds the module's Maven project and the plugin,
 * creates a temp folder and passes its path to Maven as a property, with the goal built from the
 * plugin's first execution id. executeMavenGoal builds the command line inside a read action, and
 * runMaven runs it and collects the output line by line. generateResult prefers the file Maven
 * wrote into the temp folder. If the run failed, or the file is empty or unreadable, it cuts the
 * XML out of the captured output instead.
 */
package com.talnolio.jrebel.idea.plugin.maven;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ThrowableComputable;
import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.execution.MavenExternalParameters;
import org.jetbrains.idea.maven.execution.MavenRunnerParameters;
import org.jetbrains.idea.maven.execution.MavenRunnerSettings;
import org.jetbrains.idea.maven.model.MavenExplicitProfiles;
import org.jetbrains.idea.maven.model.MavenPlugin;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MavenExternalXmlUtils {

  private static final Log log = Log.getInstance(MavenExternalXmlUtils.class);

  /**
   * Returns unsupported when the module has no Maven project and buildNotConfigured when the
   * plugin is not declared. It returns failed when creating the temp folder throws an IOException;
   * otherwise it returns whatever generateResult decides.
   */
  public static ExternalGenerationResult generateRebelXml(@NotNull Module module) {
    log.info("generate rebel.xml for module {}", module);
    Project project = module.getProject();
    MavenProjectsManager manager = MavenProjectsManager.getInstance(project);
    log.debug("Project is mavenized {}", manager);
    MavenProject mavenProject = manager.findProject(module);
    log.debug("Maven project - {}", mavenProject);
    if (mavenProject == null) {
      log.debug("Maven project is null");
      return ExternalGenerationResult.unsupported();
    }

    // find jrebel-maven-plugin as maven plugin
    MavenPlugin plugin = mavenProject.findPlugin("org.zeroturnaround", "jrebel-maven-plugin");
    if (plugin == null) {
      log.debug("Maven project does not contain jrebel-maven-plugin");
      // no 'jrebel-maven-plugin' plugin
      return ExternalGenerationResult.buildNotConfigured();
    }
    log.debug("Maven project has jrebel-maven-plugin plugin - {}", plugin);

    try {
      // prepare maven goal to execute
      Path tempFolder = createXmlTempFolder(module);
      Map<String, String> properties = new HashMap<>();
      // generateResult later looks for rebel.xml directly inside this folder, so the folder path
      // passed here and the path resolved below must stay in step.
      properties.put("rebel.xml.dir", tempFolder.toString());
      properties.put("rebel.generate.show", "true");

      ExecutionResult executionResult = executeMavenGoal(project, mavenProject, manager, getGoal(plugin), properties);

      // create and verify result
      return generateResult(executionResult, tempFolder.resolve("rebel.xml"));
    } catch (IOException e) {
      log.error("Failed to generate external rebel.xml", e);
    }
    return ExternalGenerationResult.failed();
  }

  /**
   * Only the first declared execution is used, and any later ones are ignored. For example, a
   * first execution id "gen" gives "jrebel:generate@gen", while a plugin with no executions gives
   * "jrebel:generate@default-cli".
   */
  private static @NotNull String getGoal(MavenPlugin plugin) {
    String executionId;
    List<MavenPlugin.Execution> executions = plugin.getExecutions();
    if (executions.size() >= 1) {
      executionId = executions.get(0).getExecutionId();
    } else {
      executionId = "default-cli";
    }
    @NotNull String goal = "jrebel:generate@" + executionId;
    return goal;
  }

  private static ExecutionResult executeMavenGoal(Project project, MavenProject mavenProject, MavenProjectsManager manager, String goal, Map<String, String> properties) {
    MavenRunnerParameters rp = new MavenRunnerParameters();
    rp.setWorkingDirPath(mavenProject.getDirectory());
    // The standard Maven flags keep the run non-interactive, limit it to this project's directory
    // without descending into modules, and stop Maven from contacting remote repositories.
    rp.setGoals(Arrays.asList("--batch-mode", "--non-recursive", "--offline", goal));
    // Passes on the profiles explicitly enabled or disabled in the IDE, so the goal sees the same
    // profile selection.
    rp.setProfilesMap(getProfiles(manager.getExplicitProfiles()));
    log.debug("run maven goal {} with parameters {} and properties {}", goal, rp, properties);
    try {
      // The Java parameters are built inside a read action. An ExecutionException thrown by the
      // computable comes out of runReadAction and reaches the catch below.
      GeneralCommandLine commandLine = ApplicationManager.getApplication().runReadAction((ThrowableComputable<GeneralCommandLine, ExecutionException>) () -> {
        MavenRunnerSettings settings = new MavenRunnerSettings();
        settings.setMavenProperties(properties);
        JavaParameters javaParameters = MavenExternalParameters.createJavaParameters(project, rp, null, settings, null);
        return javaParameters.toCommandLine();
      });
      return runMaven(commandLine);
    } catch (ExecutionException e) {
      log.error("Failed to run maven goal", e);
      // Empty output with success false makes generateResult find neither a file nor any XML, so
      // it returns failed.
      return new ExecutionResult(Collections.emptyList(),  /* success */ false);
    }
  }

  /**
   * Blocks until the process exits. Success requires a non-null exit code equal to 0.
   */
  private static ExecutionResult runMaven(GeneralCommandLine commandLine) throws ExecutionException {
    List<String> mavenOutput = new ArrayList<>();
    StringBuilder lineBuffer = new StringBuilder();
    OSProcessHandler handler = new OSProcessHandler(commandLine) {
      @Override
      public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
        // A chunk without a trailing newline is held in lineBuffer and prepended to the next chunk
        // that ends with one, so each stored entry is a whole line. For example, "ab" followed by
        // "c\n" stores "abc\n". A last fragment with no newline is never stored.
        if (!text.endsWith("\n")) {
          lineBuffer.append(text);
          return;
        } else if (lineBuffer.length() != 0) {
          text = lineBuffer.toString() + text;
          lineBuffer.setLength(0);
        }
        // don't add system lines or any line starting with [IJ] to reported output
        if (outputType != ProcessOutputTypes.SYSTEM && !text.startsWith("[IJ]")) {
          mavenOutput.add(text);
        }
      }
    };
    // startNotify begins delivering output to notifyTextAvailable, and only then does waitFor
    // block until the process ends.
    handler.startNotify();
    handler.waitFor();
    // Stored lines already end with a newline, so joining them with an empty separator keeps the
    // line breaks.
    log.info("Maven output:\n{}", String.join("", mavenOutput));
    Integer exitCode = handler.getExitCode();
    return new ExecutionResult(mavenOutput, exitCode != null && exitCode == 0);
  }

  /**
   * Disabled profiles are written second, so a name listed as both enabled and disabled ends up
   * false.
   */
  private static Map<String, Boolean> getProfiles(MavenExplicitProfiles profiles) {
    Map<String, Boolean> map = new HashMap<>();
    for (String profile : profiles.getEnabledProfiles()) {
      map.put(profile, Boolean.TRUE);
    }
    for (String profile : profiles.getDisabledProfiles()) {
      map.put(profile, Boolean.FALSE);
    }
    return map;
  }

  /**
   * A successful run whose file has non-blank content returns ok with that content. Every other
   * case falls through to scanning the output, so a blank file or a read error still gets the
   * fallback.
   */
  private static ExternalGenerationResult generateResult(ExecutionResult mavenExecutionResult, Path rebelXml) {
    // read file contents from generated rebel.xml
    if (mavenExecutionResult.success) {
      try {
        String content = new String(Files.readAllBytes(rebelXml), StandardCharsets.UTF_8);
        if (!content.trim().isEmpty()) {
          ExternalGenerationResult generationResult = ExternalGenerationResult.ok();
          generationResult.setRebelXmlPath(rebelXml);
          generationResult.setRebelXmlContent(content);
          return generationResult;
        } else {
          log.warn("Maven generated rebel.xml '{}' is empty: {}", rebelXml, content);
        }
      } catch (IOException e) {
        log.warn("Failed to read generated rebel.xml at '{}'", rebelXml, e);
      }
    }
    // try to extract rebel.xml from maven output log...
    StringBuilder rebelXmlOutputBuilder = new StringBuilder();
    // we want to ignore all maven log lines until we find xml start
    boolean ignoreLine = true;
    // we want to stop output collection once we reach xml end
    boolean complete = false;
    // For example, the lines "[INFO] <?xml version=\"1.0\" encoding=\"UTF-8\"?>\n",
    // "<application>\n" and "</application>\n" give the declaration with its prefix cut off, then
    // both lines, and the loop stops at the closing tag. A closing tag on the declaration line
    // itself ends the scan at once.
    for (String line : mavenExecutionResult.output) {
      if (ignoreLine) {
        // maven log line may contain other prefix too
        int start = line.indexOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (start != -1) {
          // found xml start - we can stop ignoring
          line = line.substring(start);
          ignoreLine = false;
        }
      }
      if (!ignoreLine) {
        rebelXmlOutputBuilder.append(line);
      }
      if (!ignoreLine && line.contains("</application>")) {
        // xml end - we can stop
        complete = true;
        break;
      }
    }
    // Having found the XML start is not enough. Without a line containing the closing tag the
    // result is failed.
    if (!complete) {
      return ExternalGenerationResult.failed();
    }
    String rebelXmlContents = rebelXmlOutputBuilder.toString();
    if (!rebelXmlContents.trim().isEmpty()) {
      log.info("Maven execution failed but following rebel.xml was extracted from output:\n{}", rebelXmlContents);
      ExternalGenerationResult generationResult = ExternalGenerationResult.ok();
      generationResult.setRebelXmlPath(rebelXml);
      generationResult.setRebelXmlContent(rebelXmlContents);
      return generationResult;
    }
    return ExternalGenerationResult.failed();
  }

  /**
   * Creates a uniquely named directory, prefixed with "rebel-" and the module name, under the temp
   * directory from the default JRebel configuration.
   */
  private static Path createXmlTempFolder(Module module) throws IOException {
    // TODO: this folder must be cleaned somehow
    Path tempDir = Files.createTempDirectory(
      JRebelConfiguration.getDefault().getTempDirectory().toPath().toAbsolutePath(),
      "rebel-" + module.getName()
    );
    // check that a temporary file can be created
    Path testFile = Files.createTempFile("test", "");
    Files.delete(testFile);
    return tempDir;
  }

  /**
   * Holds the captured lines, each ending with a newline, and whether the process exited with code
   * 0.
   */
  static class ExecutionResult {

    public final List<String> output;
    public final boolean success;

    ExecutionResult(List<String> output, boolean success) {
      this.output = output;
      this.success = success;
    }
  }
}
