package com.talnolio.xrebel.bootstrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts an application of the test classes in a child JVM under the dist agent jar, its metadata
 * (log) in its own folder, with ChildApp and the jars of the test class path whose names start with
 * the given prefixes, so each application has only its own server's libraries.
 */
final class AppUnderAgent {

  final AgentProcess process;
  final String log;

  private AppUnderAgent(AgentProcess process, String log) {
    this.process = process;
    this.log = log;
  }

  static AppUnderAgent run(File metadata, Class<?> main, String... jarPrefixes) throws Exception {
    // The class path starts with the main class's location and ChildApp's, then adds matching
    // jars.
    StringBuilder cp = new StringBuilder(AgentProcess.location(main)).append(File.pathSeparator).append(AgentProcess.location(ChildApp.class));
    // Surefire's test class path is preferred; java.class.path is the fallback.
    String testClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    for (String entry : testClassPath.split(File.pathSeparator)) {
      for (String prefix : jarPrefixes) {
        // Matches on the file name only; break adds an entry once even when several prefixes
        // match.
        if (new File(entry).getName().startsWith(prefix)) {
          cp.append(File.pathSeparator).append(entry);
          break;
        }
      }
    }
    // Needs the agent.jar system property to point to the agent.
    AgentProcess p = AgentProcess.run(metadata, "-javaagent:" + System.getProperty("agent.jar"),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-cp", cp.toString(), main.getName());
    // The log is read after the child exits; a missing xrebel.log throws.
    return new AppUnderAgent(p, new String(Files.readAllBytes(new File(metadata, "xrebel.log").toPath()), StandardCharsets.UTF_8));
  }
}
