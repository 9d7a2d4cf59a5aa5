package com.talnolio.agentupdate.subprocess;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.LicenseServer;
import com.talnolio.xrebel.FileUtils;
import com.talnolio.xrebel.ProcessHandleInfo;
import com.talnolio.xrebel.ProcessHandles;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Waits until parent process (agent) dies and then moves the update JAR over
 * the jar used to start the agent.
 *
 * Skips the update if PID files of other living processes are found.
 */
class UpdateWorker {

  private final Logger log;

  /**
   * Used to register our PID and check if other processes are still running.
   */
  private final LicenseServer handover;

  /**
   * Downloaded update JAR to be moved into place of the currently running
   * agent JAR.
   */
  private final File updateJar;

  /**
   * Location of currently running agent JAR that we must to upgrade.
   */
  private final File targetFile;

  /**
   * Temporary JAR this sub-process runs from; deleted on exit.
   */
  private final File tempFile;

  /**
   * File used to return our PID to parent process. It's deleted by parent.
   */
  private final File handoverFile;

  /**
   * ID of the running agent process.
   */
  private final int parentPid;

  UpdateWorker(Logger log, LicenseServer handover, File updateJar, File targetFile, File tempFile, File handoverFile, int parentPid) {
    this.log = log;
    this.handover = handover;
    this.updateJar = updateJar;
    this.targetFile = targetFile;
    this.tempFile = tempFile;
    this.handoverFile = handoverFile;
    this.parentPid = parentPid;
  }

  void copyFile(File src, File dst) throws IOException {
    FileUtils.copy(src, dst);
  }

  ProcessHandleInfo processHandle(int pid) {
    return ProcessHandles.find(pid);
  }

  void run() throws InterruptedException, IOException {
    try {
      log.info("Started");
      // The temporary JAR is deleted when this JVM exits, since the parent may be gone by then.
      tempFile.deleteOnExit();
      // The PID must be written before waiting, because the parent blocks until it appears in the
      // handover file.
      writePid();
      waitForParent();
      moveUpdate();
      log.info("Finished");
    } finally {
      // The downloaded JAR is deleted on every path; after a successful rename it no longer exists
      // under this name.
      updateJar.delete();
    }
  }

  private void writePid() throws IOException {
    log.info("Writing my PID to handover file: {}", handoverFile);
    handover.writePid(handoverFile);
    log.info("Written my PID");
  }

  private void waitForParent() throws InterruptedException {
    log.info("Waiting for parent process {} to die", parentPid);
    // The wait is capped at 24 hours; the update proceeds after the timeout even if the parent is
    // still alive.
    processHandle(parentPid).waitFor(24, TimeUnit.HOURS);
    log.info("Parent process is dead");
  }

  private void moveUpdate() throws IOException, InterruptedException {
    // The registry is re-read after the parent exits because other processes may have registered
    // or died meanwhile.
    handover.refresh(); // Re-scan registered PIDs.
    if (handover.hasLivingProcesses()) {
      log.info("Found PID files of living processes -> won't update");
    } else {
      // If the rename fails, for example across file systems or when the target already exists, a
      // copy is made instead.
      if (!updateJar.renameTo(targetFile)) {
        copyFile(updateJar, targetFile);
      }
      log.info("Moved '{}' to '{}'", updateJar, targetFile);
    }
  }
}
