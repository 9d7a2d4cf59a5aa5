package com.talnolio.javarebel.idea.plugin.runner.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.ProjectRootManager;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.junit.After;
import org.junit.Test;

/**
 * For a Gradle run whose task comes from the script parameters, the launch's init script adds
 * the agent to that task's JVM, and the project resolver hands it to the next Gradle execution
 * only. The script is made as the runner makes it once the launch is allowed.
 */
public class JRebelGradleProjectResolverTest {

  @After
  public void tearDown() {
    // The properties are cleared so later tests in the same JVM do not see this run's directory.
    System.clearProperty("rebel.user.home.dir");
    System.clearProperty("rebel.metadata.path");
  }

  @Test
  public void initScriptForTheTaskReachesOnlyTheNextExecution() throws Exception {
    String home = Files.createTempDirectory("rebel-home").toString();
    System.setProperty("rebel.user.home.dir", home);
    System.setProperty("rebel.metadata.path", home);
    File agentJar = new File(home, "agent.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
    // An empty jar with only a manifest is enough to serve as the agent path.
    new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
    // The IDE's part: settings with an external agent, a project linked to Gradle with a JDK.
    IntellijJRebelClientAdapter.init();
    RebelSettingsService.getInstance().setGriffin(false);
    RebelSettingsService.getInstance().setJavaRebelPath(agentJar.getAbsolutePath());
    ProjectImpl project = new ProjectImpl("app", home);
    GradleSettings.getInstance(project).linkProject(home, new GradleProjectSettings());
    ProjectRootManager.getInstance(project).setProjectSdk(jdk());
    ExternalSystemRunConfiguration run = new ExternalSystemRunConfiguration(project, factory(), "app [bootRun]");
    // Task names are taken from the script parameters. "-q" and "--args=x" are not tasks, so only
    // bootRun remains.
    run.getSettings().setScriptParameters("-q bootRun --args=x");

    String script = GradleRunnerUtils.createJRebelInitScriptContent(project, run.getSettings().getTaskNames(), run);
    // The condition lists only the task from the parameters.
    assertTrue(script, script.contains("([\"bootRun\"].contains(task.name)"));
    assertTrue(script, script.contains("task.jvmArgs += '-javaagent:" + agentJar.getAbsolutePath() + "'"));
    // The script is stored once. The resolver hands it out one time only.
    JRebelGradleProjectResolver.setInitScriptForNextExecution(script);

    List<String> supplied = new ArrayList<>();
    JRebelGradleProjectResolver resolver = new JRebelGradleProjectResolver();
    // There are two executions but one script in the list: the first execution uses it up and the
    // second gets nothing.
    resolver.enhanceTaskProcessing(Collections.singletonList("bootRun"), null, supplied::add);
    resolver.enhanceTaskProcessing(Collections.singletonList("bootRun"), null, supplied::add);
    assertEquals(Collections.singletonList(script), supplied);
  }

  private static Sdk jdk() {
    return new Sdk() {
      @Override
      public String getName() {
        return "jdk";
      }

      @Override
      public String getHomePath() {
        // java.home of the running JVM is used, so the home points at an existing Java install.
        return System.getProperty("java.home");
      }

      @Override
      public SdkTypeId getSdkType() {
        return () -> "JavaSDK";
      }
    };
  }

  private static ConfigurationFactory factory() {
    return new ConfigurationFactory(new ConfigurationType() {
      @Override
      public String getDisplayName() {
        return "Gradle";
      }

      @Override
      public String getId() {
        return "GradleRunConfiguration";
      }
    }) {
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new ExternalSystemRunConfiguration(project, this, "");
      }
    };
  }
}
