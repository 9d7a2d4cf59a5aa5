package com.talnolio.xrebel.bootstrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a child JVM on the agent's classes (target/classes and the relocated libraries), so the
 * agent's once-per-JVM state (log, loggers, exit on failure) stays out of the test JVM.
 */
final class AgentProcess {

  final int exitCode;
  final String output;

  private AgentProcess(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  /** The class path of the agent: its compiled classes and the jar of relocated libraries. */
  static String agentClassPath() throws Exception {
    return location(AgentMain.class) + File.pathSeparator
        + location(com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory.class);
  }

  static String location(Class<?> c) throws Exception {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
  }

  /**
   * Runs in workDir: without an agent jar the agent keeps its log in the working directory.
   */
  static AgentProcess run(File workDir, List<String> jvmArgsAndMain) throws Exception {
    List<String> cmd = new ArrayList<String>();
    // Starts the JVM the tests run on (its java.home), not whichever java is first on the PATH.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
    cmd.addAll(jvmArgsAndMain);
    // the output goes to a file, so a child that never ends is stopped after the timeout however much it wrote
    File out = File.createTempFile("child-jvm", ".out");
    out.deleteOnExit();
    // Standard error is merged into the same file, so assertions see the agent's messages and the
    // application's prints in one string.
    Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).redirectOutput(out).start();
    boolean ended = p.waitFor(120, TimeUnit.SECONDS);
    if (!ended) {
      // Waits for the killed process to end, so nothing is still being written to the file when it
      // is read.
      p.destroyForcibly().waitFor();
    }
    // Read before the timeout check, so the failure message shows what the child printed.
    String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    if (!ended) {
      throw new AssertionError("child JVM did not end: " + cmd + "\n" + output);
    }
    // Only reached once the process has ended, which exitValue requires.
    return new AgentProcess(p.exitValue(), output);
  }

  static AgentProcess run(File workDir, String... jvmArgsAndMain) throws Exception {
    return run(workDir, Arrays.asList(jvmArgsAndMain));
  }
}
