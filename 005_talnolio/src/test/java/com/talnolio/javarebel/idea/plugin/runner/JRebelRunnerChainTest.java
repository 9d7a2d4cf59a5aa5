package com.talnolio.javarebel.idea.plugin.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.application.ApplicationConfiguration;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.ui.DialogWrapper;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.TestIde;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * As plugin.xml registers them, the JRebel runner's patching adds the agent, with the plug-in's
 * version, to a launch through the JRebel executor (a plain Run through the platform's runner is
 * left alone); on a fresh start the runner refuses to launch without a licence and offers
 * activation instead.
 */
public class JRebelRunnerChainTest {

  private HttpServer backend;
  private ProjectImpl project;
  private File agentJar;
  private Executor executor;

  @Before
  public void setUp() throws Exception {
    backend = TestIde.prepare();
    // The jar is empty apart from its manifest. The test expects -javaagent with exactly this
    // absolute path.
    agentJar = new File(Files.createTempDirectory("agent").toFile(), "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
    // Closing the stream at the end of the try writes out the jar with the manifest.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(agentJar), manifest)) {
      out.flush();
    }
    // The IDE's part: the plug-in starts (its application service), a project, the settings with
    // an external agent, the executor that plugin.xml registers.
    ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class);
    project = new ProjectImpl("app", System.getProperty("rebel.user.home.dir"));
    RebelSettingsService.getInstance().setGriffin(false);
    RebelSettingsService.getInstance().setJavaRebelPath(agentJar.getAbsolutePath());
    // This returns null if nothing is registered under this id, and every test then fails where
    // the executor is used.
    executor = ExecutorRegistry.getInstance().getExecutorById(JRebelExecutor.EXECUTOR_ID);
  }

  @After
  public void tearDown() {
    DialogWrapper.setAnswerer(d -> DialogWrapper.CANCEL_EXIT_CODE);
    backend.stop(0);
  }

  @Test
  public void jrebelRunnerAddsTheAgentWithThePluginVersionAndPlainRunIsLeftAlone() {
    RunConfiguration configuration = new ApplicationConfiguration("Main", project, factory());
    JavaParameters parameters = new JavaParameters();
    parameters.getVMParametersList().add("-Xmx256m");

    // The platform's runner goes first. The unchanged VM list shows a plain Run adds nothing.
    new DefaultJavaProgramRunner().patch(parameters, null, configuration, true);
    assertEquals(Arrays.asList("-Xmx256m"), Arrays.asList(parameters.getVMParametersList().getArray()));

    ((JRebelRunner) ProgramRunner.getRunner(executor.getId(), configuration)).patch(parameters, null, configuration, true);
    List<String> vm = Arrays.asList(parameters.getVMParametersList().getArray());
    assertTrue(vm.toString(), vm.contains("-javaagent:" + agentJar.getAbsolutePath()));
    assertTrue(vm.toString(), vm.contains("-Xmx256m"));
    // The version must start with digits, a dot and digits. For example "=3.2.1" matches and
    // "=dev" does not.
    assertTrue(vm.toString(), vm.stream().anyMatch(a -> a.matches("-Drebel\\.env\\.ide\\.plugin\\.version=\\d+\\.\\d+.*")));
  }

  @Test
  public void plainRunShowsTheAgentMissingBalloonOnce() throws Exception {
    List<String> shown = new CopyOnWriteArrayList<>();
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(Notifications.TOPIC, new Notifications() {
      @Override
      public void notify(Notification notification) {
        shown.add(notification.getTitle());
      }
    });
    ApplicationConfiguration configuration = new ApplicationConfiguration("Main", project, factory());
    // With -version, any JVM that does get launched exits right away.
    configuration.setVMParameters("-version");
    DefaultJavaProgramRunner runner = new DefaultJavaProgramRunner();

    runner.execute(new ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(), runner, settings(configuration), project));
    // The empty task runs only after everything queued on the event thread before it, so balloons
    // posted there are in by now.
    SwingUtilities.invokeAndWait(() -> { });

    // The balloon must appear exactly once: zero or a duplicate both fail.
    assertEquals(shown.toString(), 1, shown.stream().filter("The agent is not enabled for this launch"::equals).count());
  }

  @Test
  public void freshLaunchWithoutLicenceIsBlockedAndActivationIsOffered() throws Exception {
    // No key, no licence: the status loaded at the plug-in's start says so.
    assertFalse(Watcher.getInstance().getLastLicensingStatus().isLoading());
    assertFalse(Watcher.getInstance().hasValidLicense());
    Queue<String> dialogs = new ConcurrentLinkedQueue<>();
    DialogWrapper.setAnswerer(d -> {
      dialogs.add(d.getTitle());
      return DialogWrapper.CANCEL_EXIT_CODE;
    });
    AtomicInteger started = new AtomicInteger();
    // getState counts attempts. A launch that is refused before starting never asks for the state.
    ApplicationConfiguration configuration = new ApplicationConfiguration("Main", project, factory()) {
      @Override
      public RunProfileState getState(Executor e, ExecutionEnvironment env) throws ExecutionException {
        started.incrementAndGet();
        return super.getState(e, env);
      }
    };
    ProgramRunner<?> runner = ProgramRunner.getRunner(executor.getId(), configuration);

    runner.execute(new ExecutionEnvironment(executor, runner, settings(configuration), project));
    SwingUtilities.invokeAndWait(() -> { });

    assertEquals(0, started.get());
    assertEquals("[Activate JRebel]", dialogs.toString());
  }

  /**
   * Only the configuration and its name are provided, and that is all these runs read.
   */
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
