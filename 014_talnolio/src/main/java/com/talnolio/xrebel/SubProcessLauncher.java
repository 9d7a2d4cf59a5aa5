/*
 * Starts the updater as a separate, backgrounded JVM and tracks it. update kills any previous
 * sub-process and copies the agent jar to a temp jar for the new JVM to run from. It then builds
 * the java command, wraps it for cmd.exe or sh, runs the shell and waits for it to exit. Because
 * the shell backgrounds the JVM, its PID is read from a handover file that is deleted afterwards.
 * requestStop only changes the last argument of later launches.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.PidProcess;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.PidUtil;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Launches Auto Update process as an external JVM.
 *
 */
@Singleton
public class SubProcessLauncher {

  private static final Logger log = LoggerFactory.getLogger("Updater");
  /**
   * Locale.ENGLISH keeps the upper-casing independent of the default locale; "Windows 10" becomes
   * "WINDOWS 10" and matches.
   */
  private static final boolean isWindows = System.getProperty("os.name", "").toUpperCase(Locale.ENGLISH).contains("NDOWS");

  private final PidFileManager pidReader;
  private final TempFileManager handoverFiles;
  private final UpdateSettings paths;
  private volatile boolean shutdownRequested = false;
  private File subProcessJar;
  /**
   * Set only after the PID handover succeeds; killSubProcess uses it to decide whether there is
   * anything, including subProcessJar, to clean up.
   */
  private PidProcess subProcess;

  @Inject
  public SubProcessLauncher(UpdateSettings paths, PidFileManager pidReader, TempFileManager handoverFiles) {
    this.paths = paths;
    this.pidReader = pidReader;
    this.handoverFiles = handoverFiles;
  }

  /**
   * Spawn the sub-process running the update process.
   * @param updateJar the jar to install
   */
  public void update(File updateJar) throws IOException, InterruptedException {
    copyUpdateJar();
    startSubProcess(updateJar);
  }

  private void copyUpdateJar() throws IOException, InterruptedException {
    log.info("Preparing to spawn sub-process");
    // Killing first removes the previous temp jar before subProcessJar is replaced; this method
    // must run before buildCommand, which reads subProcessJar.
    killSubProcess();

    // The updater runs from a copy of the agent jar.
    subProcessJar = handoverFiles.createTempJar();

    File agentJar = paths.getAgentHome();
    FileUtils.copyFile(agentJar, subProcessJar);
    log.info("Copied '{}' to '{}'", agentJar, subProcessJar);
  }

  private void startSubProcess(File updateJar) throws IOException, InterruptedException {
    File pidHandoverFile = handoverFiles.createTempFile();

    try {
      String[] command = buildCommand(updateJar, pidHandoverFile);
      command = wrapForShell(command);
      executeCommand(command);

      log.info("Waiting for PID to appear in handover file: {}", pidHandoverFile);
      // The JVM was started in the background, so waiting for the shell gave no PID;
      // readHandoverProcess supplies it from the file the updater writes.
      subProcess = pidReader.readHandoverProcess(pidHandoverFile);
      log.info("Got PID from handover file: {}", subProcess.getPid());
    } finally {
      // Runs whether or not the PID was read, so the handover file is removed unless deletion
      // itself fails.
      if (pidHandoverFile.delete()) {
        log.info("Deleted PID handover file: {}", pidHandoverFile);
      } else {
        log.warn("Failed to remove PID handover file: {}", pidHandoverFile);
      }
    }
  }

  private void executeCommand(String[] command) throws IOException, InterruptedException {
    log.info("Executing auto update process : {}", Arrays.toString(command));
    // Merging stderr into stdout lets the single SubProcessLogger thread drain all output; waitFor
    // returns once the shell exits, which for the wrapped commands is right after it starts the
    // background JVM.
    Process subProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread logger = new SubProcessLogger(subProcess, log);
    logger.start();
    int status = subProcess.waitFor();
    log.info("Auto update process status: {}", status);
  }

  public void killSubProcess() throws IOException, InterruptedException {
    log.info("Killing previously started sub-process");

    if (subProcess == null) {
      log.info("Nothing to kill, sub-process was not started before or is already dead");
      return;
    }

    ProcessUtil.destroyGracefullyOrForcefullyAndWait(subProcess);
    log.info("Killed sub-process: {}", subProcess.getPid());
    subProcess = null;

    // Reached only when a sub-process was recorded, which means subProcessJar was set earlier in
    // that same update call.
    if (subProcessJar.delete()) {
      log.info("Deleted sub-process JAR file: {}", subProcessJar);
    } else {
      log.info("Failed to delete sub-process JAR file: {}", subProcessJar);
    }
    subProcessJar = null;
  }

  /**
   * Escape quotes in sub-process arguments and wrap the command in shell.
   */
  private String[] wrapForShell(String[] command) {
    return isWindows ? wrapForWindows(command) : wrapForUnix(command);
  }

  /**
   * Runs the command in the background with "start" through cmd.exe.
   */
  private String[] wrapForWindows(String[] command) {
    // start "" /B runs the quoted command in the same console without waiting for it, so cmd.exe
    // exits at once.
    return new String[] {
      "cmd.exe",
      "/Q", // turns echo off
      "/C", // carries out the command specified by string and then terminates
      "start \"\" /B " + CommandQuoter.quoteWindowsArgs(command)
    };
  }

  /**
   * Runs the command in the background through sh, discarding its output.
   */
  private String[] wrapForUnix(String[] command) {
    // For the arguments java, -cp and a b.jar, sh receives "java" "-cp" "a b.jar" followed by >
    // /dev/null 2>&1 &, with each argument double-quoted and \, ", $ and ` escaped; the trailing &
    // backgrounds it.
    return new String[] {"sh", "-c", CommandQuoter.quotePosixArgs(command) + " > /dev/null 2>&1 &"};
  }

  /**
   * The arguments after -updater line up, position by position, with the parameters of
   * UpdateInstaller.install: new jar, target jar, temp jar, handover file, this JVM's PID, and
   * shutdownRequested in the suppressMarker slot.
   */
  private String[] buildCommand(File updateJar, File pidHandoverFile) {
    return new String[] {
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-client",
      "-Xmx16m",
      "-cp", subProcessJar.getAbsolutePath(),
      "-Dxrebel.metadata.path=" + paths.getAgentDataDir(),

      "com.talnolio.xrebel.bootstrap.Main",

      "-updater",
      updateJar.getAbsolutePath(),
      paths.getAgentHome().getAbsolutePath(),
      subProcessJar.getAbsolutePath(),
      pidHandoverFile.getAbsolutePath(),
      String.valueOf(PidUtil.getMyPid()),
      String.valueOf(shutdownRequested)
    };
  }

  public void requestStop() {
    // volatile so that a launch on another thread sees the flag; it takes effect only in the next
    // buildCommand.
    this.shutdownRequested = true;
  }
}
