package com.talnolio.javarebel.idea.plugin.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * I1: a Java launch through the JRebel executor gets the agent from the program patcher that
 * plugin.xml registers (plain Run is left alone), and the JRebel runner refuses to launch without
 * a licence and offers activation instead.
 */
public class JRebelRunnerChainTest {

  private ProjectImpl project;
  private File agentJar;
  private JRebelExecutor executor;

  @Before
  public void setUp() throws Exception {
    String home = Files.createTempDirectory("rebel-home").toString();
    System.setProperty("rebel.user.home.dir", home);
    System.setProperty("rebel.metadata.path", home);
    agentJar = new File(Files.createTempDirectory("agent").toFile(), "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(agentJar), manifest)) {
      out.flush();
    }
    // The IDE's part: the client adapter as the plug-in's startup sets it, the project, the
    // settings with an external agent, the executor and the program patcher as plugin.xml
    // registers them.
    IntellijJRebelClientAdapter.init();
    project = new ProjectImpl("app", home);
    RebelSettingsService.getInstance().setGriffin(false);
    RebelSettingsService.getInstance().setJavaRebelPath(agentJar.getAbsolutePath());
    executor = new JRebelExecutor();
    ExecutorRegistry.getInstance().registerExecutor(executor);
    ExtensionPointName<Object> patchers = new ExtensionPointName<>("com.intellij.java.programPatcher");
    if (patchers.getExtensionList().stream().noneMatch(p -> p instanceof JRebelRunnerCommon.ArgumentPatcher)) {
      patchers.registerExtension(new JRebelRunnerCommon.ArgumentPatcher());
    }
  }

  @After
  public void tearDown() {
    DialogWrapper.setAnswerer(d -> DialogWrapper.CANCEL_EXIT_CODE);
    Watcher.getInstance().setLastLicensingStatus(LicensingStatus.LOADING);
  }

  @Test
  public void programPatcherAddsTheAgentToJRebelLaunchesOnly() {
    RunConfiguration configuration = new ApplicationConfiguration("Main", project, factory());
    JavaParameters parameters = new JavaParameters();
    parameters.getVMParametersList().add("-Xmx256m");

    new JRebelRunnerCommon.ArgumentPatcher().patchJavaParameters(DefaultRunExecutor.getRunExecutorInstance(), configuration, parameters);
    assertEquals(Arrays.asList("-Xmx256m"), Arrays.asList(parameters.getVMParametersList().getArray()));

    new JRebelRunnerCommon.ArgumentPatcher().patchJavaParameters(executor, configuration, parameters);
    List<String> vm = Arrays.asList(parameters.getVMParametersList().getArray());
    assertTrue(vm.toString(), vm.contains("-javaagent:" + agentJar.getAbsolutePath()));
    assertTrue(vm.toString(), vm.contains("-Xmx256m"));
  }

  @Test
  public void launchWithoutLicenceIsBlockedAndActivationIsOffered() throws Exception {
    // No key, no licence: an activation attempt fails, and that status is the one in force.
    LicensingStatus status = new JRebelLicensingImpl().activateLicenseToken("not-a-licence", null);
    assertFalse(status.isValid());
    assertFalse(Watcher.getInstance().getLastLicensingStatus().isLoading());
    Queue<String> dialogs = new ConcurrentLinkedQueue<>();
    DialogWrapper.setAnswerer(d -> {
      dialogs.add(d.getTitle());
      return DialogWrapper.CANCEL_EXIT_CODE;
    });
    AtomicInteger started = new AtomicInteger();
    ApplicationConfiguration configuration = new ApplicationConfiguration("Main", project, factory()) {
      @Override
      public RunProfileState getState(com.intellij.execution.Executor e, ExecutionEnvironment env) throws ExecutionException {
        started.incrementAndGet();
        return super.getState(e, env);
      }
    };
    JRebelRunner runner = new JRebelRunner();
    assertTrue(runner.canRun(JRebelExecutor.EXECUTOR_ID, configuration));

    runner.execute(new ExecutionEnvironment(executor, runner, settings(configuration), project));
    SwingUtilities.invokeAndWait(() -> { });

    assertEquals(0, started.get());
    assertEquals("[Activate JRebel]", dialogs.toString());
  }

  private static RunnerAndConfigurationSettings settings(RunConfiguration configuration) {
    return new RunnerAndConfigurationSettings() {
      @Override
      public RunConfiguration getConfiguration() {
        return configuration;
      }

      @Override
      public String getName() {
        return configuration.getName();
      }
    };
  }

  private static ConfigurationFactory factory() {
    ConfigurationType type = new ConfigurationType() {
      @Override
      public String getDisplayName() {
        return "Application";
      }

      @Override
      public String getId() {
        return "Application";
      }
    };
    return new ConfigurationFactory(type) {
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new ApplicationConfiguration("", project, this);
      }
    };
  }
}
