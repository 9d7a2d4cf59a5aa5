package com.talnolio.xrebel.bootstrap;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.backend.Backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jar's main class (AgentMain -> LicenseTool, and for the other commands the command-line
 * handlers) without arguments shows the usage banner, with -license the licence status (none here),
 * and -activate against the licence-server stand-in reports the refusal; -updater (what
 * SubProcessLauncher starts through bootstrap.Main) puts the downloaded jar in place of the agent jar
 * once the parent process is gone.
 */
public class CommandLineTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private AgentProcess main(String... args) throws Exception {
    // Four fixed arguments (metadata path, -cp, class path, main class) come before the command's
    // own.
    String[] cmd = new String[4 + args.length];
    // Keeps the agent's files in the test's temporary folder.
    cmd[0] = "-Dxrebel.metadata.path=" + tmp.getRoot().getAbsolutePath();
    cmd[1] = "-cp";
    cmd[2] = AgentProcess.agentClassPath();
    cmd[3] = AgentMain.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    return AgentProcess.run(tmp.getRoot(), cmd);
  }

  @Test
  public void noArgumentPrintsTheUsageBanner() throws Exception {
    AgentProcess p = main();
    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("Add -javaagent:xrebel.jar to your server's command line."));
  }

  @Test
  public void licenseWithoutALicenceSaysSo() throws Exception {
    AgentProcess p = main("-license");
    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("No valid license found"));
  }

  @Test
  public void activationAgainstTheLicenceServerReportsTheRefusal() throws Exception {
    HttpServer backend = Backend.start(0);
    try {
      String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/license";
      AgentProcess p = main("-activate", url, "someone@example.com");
      // A refused activation ends the process with exit code 1.
      assertEquals(p.output, 1, p.exitCode);
      assertTrue(p.output, p.output.contains("Failed to activate XRebel! (License Server team url '" + url + "'"));
      assertTrue(p.output, p.output.contains("Refused by the backend stand-in"));
      assertFalse(p.output, p.output.contains("Activation success"));
    } finally {
      backend.stop(0);
    }
  }

  @Test
  public void activationWithoutAnEmailPrintsTheUsage() throws Exception {
    AgentProcess p = main("-activate", "http://127.0.0.1:1/license");
    assertEquals(p.output, 1, p.exitCode);
    assertTrue(p.output, p.output.contains("Usage: java -jar xrebel.jar -activate $LICENSE_SERVER_URL $EMAIL"));
  }

  @Test
  public void updaterReplacesTheAgentJarAfterTheParentEnds() throws Exception {
    File newJar = write(tmp.newFolder("download"), "new.jar", "new");
    File agentJar = write(tmp.getRoot(), "agent.jar", "old");
    File tempJar = write(tmp.getRoot(), "copy.jar", "copy");
    File handover = new File(tmp.getRoot(), "handover.pid");
    // A process that has already ended, so the updater gets the pid of a parent that is gone.
    Process parent = new ProcessBuilder("java", "-version").start();
    parent.waitFor();

    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-Dxrebel.metadata.path=" + tmp.getRoot().getAbsolutePath(), "-cp",
        AgentProcess.agentClassPath(), Main.class.getName(), "-updater", newJar.getPath(), agentJar.getPath(),
        tempJar.getPath(), handover.getPath(), String.valueOf(parent.pid()), "false");

    assertEquals(p.output, 0, p.exitCode);
    assertEquals("new", new String(Files.readAllBytes(agentJar.toPath()), StandardCharsets.UTF_8));
    // The downloaded jar and the temporary copy are consumed, and the agent jar now holds "new".
    assertFalse(newJar.exists());
    assertFalse(tempJar.exists());
    assertTrue(handover.length() > 0);
    // The marker is written next to the downloaded jar.
    assertTrue(new File(newJar.getParentFile(), ".auto-updated").exists());
  }

  private static File write(File dir, String name, String content) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }
}
