package com.talnolio.xrebel.bootstrap;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A2: the jar's main class (AgentMain -> LicenseTool, and for the other commands the command-line
 * handlers) without arguments shows the usage banner, with -license the licence status (none here),
 * and -activate against the licence-server stand-in reports the refusal.
 */
public class CommandLineTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private AgentProcess main(String... args) throws Exception {
    String[] cmd = new String[4 + args.length];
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
}
