/*
 * Tracks which agent processes are running through empty files named by PID in a shared directory,
 * and passes a PID between processes through a handover file. Each process touches its own PID
 * file, which the JVM removes on exit. Files for processes that are no longer alive are deleted on
 * request, and any remaining all-digit file name counts as a live process. On the handover side,
 * the writer appends a newline after the PID, and the reader polls until that newline appears.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.math.NumberUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.PidProcess;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.PidUtil;
import com.talnolio.xrebel.bundled.org.zeroturnaround.process.Processes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@Singleton
public class PidFileManager {
  private static final Logger logger = LoggerFactory.getLogger("Updater");
  /**
   * readHandoverPid polls once per second for up to 100 seconds, which is about 100 attempts.
   */
  private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(100);
  private static final long pollIntervalMillis = TimeUnit.SECONDS.toMillis(1);

  private final File pidDir;

  
  @Inject
  public PidFileManager(UpdateSettings settings) {
    this.pidDir = settings.getRunningAgentsDir();
  }
  
  void ensurePidDirWritable() {
    pidDir.mkdirs();
    if (!pidDir.isDirectory() || !pidDir.canWrite()) {
      throw new IllegalStateException("Must be a writable directory: " + pidDir);
    }
  }

  void savePid() throws IOException {
    File pidFile = new File(pidDir, String.valueOf(PidUtil.getMyPid()));
    FileUtils.touch(pidFile);
    // Only a normal JVM exit removes the file; a killed process leaves it behind for
    // deleteDeadPidFiles.
    pidFile.deleteOnExit();
    logger.info("Saved PID to: {}", pidFile);
  }

  public boolean hasPidFiles() {
    File[] liveTempDirs = listPidFiles(pidDir);
    for (File liveDir : liveTempDirs) {
      // Names that are not all digits are ignored, so stray files never count as live processes.
      if (NumberUtils.isDigits(liveDir.getName())) {
        return true;
      }
    }
    return false;
  }

  public void deleteDeadPidFiles() throws InterruptedException {
    for (File pidFile : listPidFiles(pidDir)) {
      if (!NumberUtils.isDigits(pidFile.getName())) {
        logger.info("Skipped non-PID file: {}", pidFile);
        continue;
      }
      try {
        if (isProcessDead(pidFile.getName())) {
          if (pidFile.delete()) {
            logger.info("Deleted PID file: {}", pidFile);
          } else {
            logger.info("Could not delete PID file: {}", pidFile);
          }
        }
      } catch (IOException e) {
        logger.error("Error while deleting PID file: " + pidFile, e);
      }
    }
  }

  private File[] listPidFiles(File pidDir) {
    File[] files = pidDir.listFiles();
    // listFiles returns null when the directory is missing or unreadable; an empty array lets
    // callers loop without a null check.
    return files != null ? files : new File[0];
  }

  private boolean isProcessDead(String pidString) throws IOException, InterruptedException {
    return !Processes.newPidProcess(Integer.parseInt(pidString)).isAlive();
  }

  public void writeHandoverPid(File pidFile) throws IOException {
    // The trailing newline marks the write as complete for readHandoverPid.
    writeText(pidFile, PidUtil.getMyPid() + "\n");
  }

  private static void writeText(File file, String text) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(text.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }

  public PidProcess readHandoverProcess(File pidFile) throws IOException, InterruptedException {
    return Processes.newPidProcess(Integer.parseInt(readHandoverPid(pidFile)));
  }

  private String readHandoverPid(File pidFile) throws IOException, InterruptedException {
    Exception lastException = null;
    long started = System.currentTimeMillis();
    while (System.currentTimeMillis() - started < timeoutMillis) {
      // Sleeps before each read, including the first, so the earliest read happens after one
      // second.
      Thread.sleep(pollIntervalMillis);
      // Cleared each round, so the final exception reflects only the last attempt.
      lastException = null;
      try {
        String result = FileUtils.readFileToString(pidFile, "UTF-8");
        if (result.endsWith("\n")) {
          // Removes all spaces, tabs and line breaks; for example, "4321\r\n" becomes "4321".
          return result.replaceAll("[ \t\r\n]", "");
        }
      } catch (Exception e) {
        lastException = e;
      }
    }

    String diagnosticInfo = "Failed to create jar to: " + pidFile.getAbsolutePath() + "\nExists: " + pidFile.exists()
        + "\nCan read: " + pidFile.canRead() + "\nCan write: " + pidFile.canWrite()
        + "\nCan execute: " + pidFile.canExecute() + "\nSize: " + pidFile.length();
    throw new IOException("Failed to read PID from handover file:\n " + diagnosticInfo, lastException);
  }

}
