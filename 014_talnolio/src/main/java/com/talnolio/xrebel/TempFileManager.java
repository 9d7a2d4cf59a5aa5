/*
 * Manages the shared temp directory used while downloading updates, and clears it only when no
 * other live agent process may still be using it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@Singleton
public class TempFileManager {
  private static final Logger logger = LoggerFactory.getLogger("Updater");

  private final File tempDir;
  private final PidFileManager pidManager;

  @Inject
  public TempFileManager(PidFileManager pidManager, UpdateSettings settings) {
    this.tempDir = settings.getTempDir();
    this.pidManager = pidManager;
  }

  void ensureTempDirWritable() {
    tempDir.mkdirs();
    if (!tempDir.isDirectory() || !tempDir.canWrite()) {
      throw new IllegalStateException("Must be a writable directory: " + tempDir);
    }
  }

  void cleanOrphanTempFiles() throws IOException, InterruptedException {
    // Dead processes' PID files are removed first, so the check below sees only live ones; if any
    // remain, the temp files are kept.
    pidManager.deleteDeadPidFiles();
    if (pidManager.hasPidFiles()) {
      logger.info("Found PID files of living processes -> won't delete temp files");
    } else {
      // cleanDirectory removes the contents but keeps the directory itself.
      FileUtils.cleanDirectory(tempDir);
      logger.info("Deleted orphan temp files");
    }
  }

  public File createTempJar() throws IOException{
    try {
      // Creates a new uniquely named file such as temp<random>.jar; on failure, the rethrown
      // IOException lists the directory's state and contents.
      return File.createTempFile("temp", ".jar", tempDir);
    } catch (IOException e) {
      String diagnosticInfo = "Failed to create jar to: " + tempDir.getAbsolutePath() + "\nExists: " + tempDir.exists()
        + "\nIs directory: " + tempDir.isDirectory() + "\nCan read: " + tempDir.canRead() + "\nCan write: " + tempDir.canWrite()
        + "\nCan execute: " + tempDir.canExecute() + "\nContains: " + Arrays.toString(tempDir.list());
     throw new IOException(diagnosticInfo, e);
    }
  }
  
  public File createTempFile() throws IOException {
    // A null suffix makes File.createTempFile use ".tmp".
    return File.createTempFile("temp", null, tempDir);
  }

}
