package com.talnolio.xrebel.bootstrap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Under -javaagent the processors that plug-ins register for JDK classes loaded before the agent
 * (Thread, FutureTask) run when the start retransforms those classes: the class loader integration
 * plug-in installs the transformer that applies them.
 */
public class BootTimeProcessorsAgentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void jdkClassesLoadedBeforeTheAgentAreInstrumented() throws Exception {
    File metadata = tmp.newFolder("metadata");
    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-javaagent:" + AgentStartTest.agentJar(tmp.newFile("xrebel.jar")),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-cp", AgentProcess.location(AgentStartTest.App.class),
        AgentStartTest.App.class.getName());

    assertEquals(p.output, 0, p.exitCode);
    String log = new String(Files.readAllBytes(new File(metadata, "xrebel.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("Class java.lang.Thread transformed by com.talnolio.xrebel.JoinInstrumenter"));
    assertTrue(log, log.contains("Class java.util.concurrent.FutureTask transformed by"));
  }
}
