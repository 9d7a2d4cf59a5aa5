/*
 * Starts the update sub-process from the running agent. start first kills any sub-process this
 * launcher started, copies the agent JAR to a temporary file, and then launches Java from that
 * copy through a shell that puts it in the background. It then learns the child's PID through a
 * handover file. The child process is remembered so that kill, or the next start, can stop it and
 * delete its temporary JAR. The sub-process runs from the copy rather than from the JAR it will
 * overwrite.
 */
package com.talnolio.agentupdate.subprocess;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.JarSource;
import com.talnolio.xrebel.LicenseServer;
import com.talnolio.xrebel.ProcessHandleInfo;
import com.talnolio.xrebel.ProcessIds;
import com.talnolio.xrebel.ProcessUtils;
import com.talnolio.xrebel.FileUtils;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.TempFiles;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Starts a sub-process used to asynchronously complete the process of
 * updating.
 */
public class SubProcessLauncher {

  /**
   * For example, "Windows 10" upper-cases to "WINDOWS 10", which contains "NDOWS"; a missing
   * property becomes "" and selects the POSIX shell path.
   */
  private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toUpperCase(Locale.ENGLISH).contains("NDOWS");

  private final Logger log;
  private final TempFiles tempFiles;
  private final JarSource jarSource;
  private final LicenseServer handover;

  private File subProcessJar;
  private ProcessHandleInfo process;

  public SubProcessLauncher(Logger log, LicenseServer handover, TempFiles tempFiles, JarSource jarSource) {
    this.log = log;
    this.handover = handover;
    this.tempFiles = tempFiles;
    this.jarSource = jarSource;
  }

  public void start(File updateJar) throws IOException, InterruptedException {
    prepareJar();
    spawn(updateJar);
  }

  /**
   * Must run before spawn, because buildJavaCommand reads subProcessJar for the classpath and the
   * temporary-location argument.
   */
  private void prepareJar() throws IOException, InterruptedException {
    log.info("Preparing to spawn sub-process");
    kill(); // Stop any possibly started sub-process.
    subProcessJar = tempFiles.createJarFile();
    FileUtils.copy(jarSource.file(), subProcessJar);
    log.info("Copied '{}' to '{}'", jarSource.file(), subProcessJar);
  }

  private void spawn(File updateJar) throws IOException, InterruptedException {
    File handoverFile = tempFiles.createHandoverFile();
    try {
      String[] command = wrapCommand(buildJavaCommand(updateJar, handoverFile));
      if (log.isInfoEnabled()) {
        log.info("Starting sub-process with command: {}", StringUtils.join(command, " "));
      }

      // waitFor waits only for the wrapping cmd or sh, which exits once Java is started in the
      // background; the Java process's PID comes from the handover file instead.
      runCommand(command);

      log.info("Waiting for PID to appear in handover file: {}", handoverFile);
      process = handover.readPid(handoverFile);
      log.info("Got PID from handover file: {}", process.pid());
    } finally {
      handoverFile.delete();
      log.info("Deleted PID handover file: {}", handoverFile);
    }
  }

  private void runCommand(String[] command) throws IOException, InterruptedException {
    new ProcessBuilder(command).start().waitFor();
  }

  /**
   * Does nothing while no process is recorded; after a kill both fields are cleared, so a second
   * call logs and returns.
   */
  public void kill() throws IOException, InterruptedException {
    log.info("Killing previously started sub-process");
    if (process == null) {
      log.info("Nothing to kill, sub-process was not started before or is already dead");
      return;
    }
    ProcessUtils.kill(process);
    log.info("Killed sub-process: {}", process.pid());
    process = null;
    subProcessJar.delete();
    log.info("Deleted sub-process JAR file: {}", subProcessJar);
    subProcessJar = null;
  }

  private String[] wrapCommand(String[] c) {
    return IS_WINDOWS ? windowsCommand(c) : shellCommand(c);
  }

  private String[] windowsCommand(String[] c) {
    // /C runs the string and exits, and /Q turns echo off; start /B runs the command without a new
    // window, and the empty "" fills start's title slot so the first quoted argument is not taken
    // as a title.
    return new String[]{"cmd.exe", "/Q", "/C", "start \"\" /B " + CommandQuoting.quoteWindowsArgs(c)};
  }

  private String[] shellCommand(String[] c) {
    // The trailing & puts the Java process in the background, so sh -c returns straight away.
    return (new String[]{"sh", "-c", CommandQuoting.quoteShellArgs(c) + " &"});
  }

  /**
   * The six values after the main class name are Launcher's arguments in order: license-server
   * directory, update JAR, target JAR, temporary JAR, parent PID and handover file.
   */
  private String[] buildJavaCommand(File updateJar, File handoverFile) {
    return new String[]{
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-client",
        "-Xmx8m",
        "-cp", subProcessJar.getAbsolutePath(), // Classpath of the sub-process.
        Launcher.class.getName(),
        this.handover.getDirectory().getAbsolutePath(),  // LicenseServer dir
        updateJar.getAbsolutePath(), // Update JAR location.
        jarSource.file().getAbsolutePath(), // Target location.
        subProcessJar.getAbsolutePath(), // Temporary location.
        String.valueOf(ProcessIds.currentPid()), // Parent PID.
        handoverFile.getAbsolutePath()   // Handover file location.
    };
  }
}
