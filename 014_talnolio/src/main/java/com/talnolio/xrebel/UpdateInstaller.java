package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.PidProcess;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.Processes;

import java.io.File;
import java.io.IOException;

@Singleton
public class UpdateInstaller {

  private static final Logger log = LoggerFactory.getLogger("Updater");

  private final PidFileManager pidHandover;

  private File newJar;
  private File targetJar;
  private File handoverFile;
  private int parentPid;
  private boolean suppressMarker;

  /**
   * @param newJar - downloaded update file, gonna be installed
   * @param targetJar - old active jar file, gonna be replaced
   * @param tempFile - file deleted when this process exits
   * @param handoverFile - file to write own updater pid to
   * @param parentPid - pid of parent process we need to wait for
   * @param suppressMarker - if set, no update marker is created
   * @throws InterruptedException
   * @throws IOException
   */
  public void install(File newJar, File targetJar, File tempFile, File handoverFile, int parentPid, boolean suppressMarker)
    throws InterruptedException, IOException {

    try {
      log.info("Started");

      this.newJar = newJar;
      this.targetJar = targetJar;
      this.handoverFile = handoverFile;
      this.parentPid = parentPid;
      this.suppressMarker = suppressMarker;

      // The copied jar this updater runs from is removed when the JVM exits.
      tempFile.deleteOnExit();

      writePid();
      // Order matters: the PID is published first so the parent can track this process, and the
      // jar is replaced only after the parent has exited.
      waitForParent();
      replaceJar();
      
      log.info("Finished");
    } finally {
      // The downloaded file is removed whether or not the install succeeded. After a successful
      // rename it no longer exists, so this warns.
      if (!newJar.delete()) {
        log.warn("Failed to remove {}", newJar);
      }
    }
  }

  private void writePid() throws IOException {
    // Lets the parent process find this process
    log.info("Writing my PID to handover file: {}", handoverFile);
    pidHandover.writeHandoverPid(handoverFile);
    log.info("Written my PID");
  }

  private void waitForParent() throws InterruptedException {
    log.info("Waiting for parent process {} to die", parentPid);

    PidProcess parent = Processes.newPidProcess(parentPid);
    parent.waitFor(); // may throw InterruptedException

    log.info("Parent process is dead");
  }

  private void replaceJar() throws IOException, InterruptedException {
    pidHandover.deleteDeadPidFiles();
    // Live PID files mean another process still uses the agent, so the jar is left untouched.
    if (pidHandover.hasPidFiles()) {
      log.info("Found PID files of living processes -> won't update");
      return;
    }

    //replace target jar file with new jar file
    if (targetJar.delete()) {
      log.info("Deleted: {}", targetJar);
    } else {
      log.warn("Failed to remove {}", targetJar);
    }

    // If the rename fails, for example across filesystems, the contents are copied instead.
    if (newJar.renameTo(targetJar)) {
      log.info("Renamed '{}' to '{}'", newJar, targetJar);
    } else {
      log.warn("Failed to rename, falling back to copy");
      FileUtils.copyFile(newJar, targetJar);
      log.info("Copied '{}' to '{}'", newJar, targetJar);
    }
    createMarker();
  }

  private void createMarker() throws IOException {
    if (suppressMarker) {
      return;
    }

    // The marker is placed in the download's directory. createNewFile leaves an existing marker
    // untouched.
    File marker = new File(newJar.getAbsoluteFile().getParentFile(), ".auto-updated");
    boolean isNew = marker.createNewFile();
    log.info("Create {} new={}", marker, isNew);
  }

  @Inject
  public UpdateInstaller(PidFileManager pidHandover) {
    this.pidHandover = pidHandover;
  }
}
