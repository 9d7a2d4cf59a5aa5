package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;

/**
 * The steps of an automatic update of the agent jar: set up the working directories, download the
 * newer version (prepare), hand it to the updater sub-process that installs it once this JVM has
 * exited (lock), or take that back (unlock).
 */
@Singleton
public class AgentLifecycle {

  private static final Logger log = LoggerFactory.getLogger("Updater");

  private final UpdateSettings settings;
  private final PidFileManager pidFiles;
  private final TempFileManager tempFiles;
  private final UpdateDownloader downloader;
  private final SubProcessLauncher launcher;

  /**
   * volatile because prepare and isPrepared or lock may run on different threads; it stays null
   * until prepare runs.
   */
  private volatile File updateJar;

  @Inject
  public AgentLifecycle(UpdateSettings settings, PidFileManager pidFiles, TempFileManager tempFiles, UpdateDownloader downloader,
      SubProcessLauncher launcher) {
    this.settings = settings;
    this.pidFiles = pidFiles;
    this.tempFiles = tempFiles;
    this.downloader = downloader;
    this.launcher = launcher;
  }

  /**
   * Records this JVM as a running agent and removes what earlier runs left behind.
   *
   * @throws UpdateException if the agent jar cannot be replaced
   */
  public void initialize() throws IOException, InterruptedException {
    File agentJar = settings.getAgentHome();
    // A null home fails here too, and the message then ends in "null".
    if (agentJar == null || !agentJar.canWrite()) {
      throw new UpdateException("Agent jar is not writable: " + agentJar);
    }
    // Both directories are checked before any file is cleaned or written; the pid is saved last,
    // so a failed check leaves no pid recorded.
    pidFiles.ensurePidDirWritable();
    tempFiles.ensureTempDirWritable();
    tempFiles.cleanOrphanTempFiles();
    pidFiles.savePid();
  }

  /**
   * Downloads the newer version, if there is one, into a temporary jar.
   */
  public void prepare() throws Exception {
    // isPrepared reports whether this call left a jar.
    updateJar = downloader.prepareUpdateJar();
    log.info("Update prepared: {}", updateJar);
  }

  public boolean isPrepared() {
    return updateJar != null;
  }

  /**
   * The update is installed on the user's request, so the updater leaves no auto-update marker.
   */
  public void installUpdate() {
    // Only a stop is requested; the updater then leaves no auto-update marker.
    launcher.requestStop();
  }

  /**
   * Starts the updater sub-process, which waits for this JVM to exit and then replaces the agent
   * jar with the prepared one.
   */
  public void lock() throws IOException, InterruptedException {
    // This should be called after prepare, because the updater is handed whatever updateJar holds.
    launcher.update(updateJar);
  }

  /**
   * Stops the updater sub-process, so the agent jar stays as it is.
   */
  public void unlock() throws IOException, InterruptedException {
    launcher.killSubProcess();
  }
}
