package com.talnolio.xrebel.bootstrap;

import example.scheduled.ScheduledApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Under -javaagent: the ORM, messaging and scheduling plug-ins of defaultPlugins start (their core modules are
 * initialized), and a task scheduled on the JDK's ScheduledThreadPoolExecutor, as the scheduler plug-in instruments
 * it, runs as a request of its own.
 */
public class ScheduledTaskAgentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pluginsStartAndAScheduledTaskRunsAsARequest() throws Exception {
    File metadata = tmp.newFolder("metadata");
    // The agent is given its own metadata directory, so the xrebel.log read below is written by
    // this run only.
    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-javaagent:" + AgentStartTest.agentJar(tmp.newFile("xrebel.jar")),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-cp", AgentProcess.location(ScheduledApp.class),
        ScheduledApp.class.getName());

    // The child's console output is the assertion message, so a failed run shows what the agent
    // printed.
    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("task: ScheduledTaskData"));
    String log = new String(Files.readAllBytes(new File(metadata, "xrebel.log").toPath()), StandardCharsets.UTF_8);
    // Each entry is appended to "com.talnolio.xrebel." to form the logged class name, so
    // sub-package prefixes such as "orm." or "sdk.async." must be kept.
    for (String module : new String[] {"orm.HibernateOrmModule", "RmiCoreModule", "sdk.io.quartz.QuartzModule",
        "io.jms.JmsCoreModule", "SchedulerCoreModule", "RabbitMqCoreModule", "sdk.async.AsyncModule"}) {
      assertTrue(log, log.contains("Initializing core module com.talnolio.xrebel." + module));
    }
  }
}
