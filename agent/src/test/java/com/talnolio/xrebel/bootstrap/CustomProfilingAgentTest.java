package com.talnolio.xrebel.bootstrap;

import example.customprofiling.ProfiledApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Custom profiling: under -javaagent the custom profiling plug-in reads profiling-config.xml from the configuration
 * (metadata) directory; the method it names runs as a request of its own, with the configured name (once, also when
 * a subclass was loaded first), and so does a subclass's method that overrides a configured method of its superclass.
 */
public class CustomProfilingAgentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void configuredMethodsBecomeCustomEntryPoints() throws Exception {
    File metadata = tmp.newFolder("metadata");
    String app = ProfiledApp.class.getName();
    // Written before the child starts, so the plug-in finds it when it loads.
    Files.write(new File(metadata, "profiling-config.xml").toPath(), ("<profilingConfig>\n"
        + "  <entryPoint class=\"" + app + "\" method=\"handle\" setName=\"/handled\"/>\n"
        + "  <entryPoint class=\"" + app + "$Task\" method=\"run\"/>\n"
        + "  <entryPoint class=\"" + app + "$Job\" method=\"work\" appendToName=\"/job\"/>\n"
        + "</profilingConfig>\n").getBytes(StandardCharsets.UTF_8));

    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-javaagent:" + AgentStartTest.agentJar(tmp.newFile("xrebel.jar")),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-cp", AgentProcess.location(ProfiledApp.class), app);

    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("handle: request " + app + ".handle named /handled"));
    // Without setName the request is named class.method of the running subclass, here ReportTask.
    assertTrue(p.output, p.output.contains("run: request " + app + "$ReportTask.run"));
    // The trailing newline checks that the name ends at /job.
    assertTrue(p.output, p.output.contains("work: request " + app + "$Job.work named /job\n"));
    // main is not a configured entry point, so it runs outside any request.
    assertTrue(p.output, p.output.contains("main: no request"));
    String log = new String(Files.readAllBytes(new File(metadata, "xrebel.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("Loading plug-in custom_profiling"));
  }
}
