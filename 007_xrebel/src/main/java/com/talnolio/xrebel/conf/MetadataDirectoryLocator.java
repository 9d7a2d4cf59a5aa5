/*
 * Picks a metadata directory by trying three places in order: the xrebel.metadata.path system
 * property, a dot-directory named after the application under user.home, then java.io.tmpdir. The
 * first two are used only when writable, and the temporary directory is returned unchecked
 * whenever its property is set.
 */
package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.sdk.logging.EarlyLogger;

import java.io.File;

public class MetadataDirectoryLocator {
  private final EarlyLogger logger = EarlyLogger.getInstance();
  private final String appName;

  public MetadataDirectoryLocator(String appName) {
    this.appName = appName;
  }

  public File locateDirectory() {
    String pathProperty = System.getProperty("xrebel.metadata.path");
    // A set but unwritable path falls through to the home directory.
    if (pathProperty != null) {
      File result = new File(pathProperty);
      if (result.canWrite()) {
        return result;
      }
    }
    String homeDir = System.getProperty("user.home");
    if (homeDir != null) {
      File result = new File(homeDir, "." + appName);
      // A directory that does not exist is not writable, so it is created here, e.g.
      // user.home/.app for appName "app", and checked again below.
      if (!result.canWrite()) {
        try {
          result.mkdir();
        } catch (Exception e) {
          logger.error("Could not create {}", result, e);
        }
      }
      if (result.canWrite()) {
        return result;
      }
    }
    String tempDir = System.getProperty("java.io.tmpdir");
    if (tempDir != null) {
      File result = new File(tempDir);
      return result;
    }
    throw new IllegalStateException("FATAL ERROR! Failed to configure XRebel metadata directory");
  }
}
