/*
 * Resolves, reads and writes UTF-8 text files in the .xrebel folder under the user's home
 * directory. Failures are logged and swallowed. readFile returns null for a missing file or an I/O
 * error, and writeFile simply returns.
 */
package com.talnolio.eclipse.launcher.plugin;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Utility class for XRebel related metadata. */
public final class XRebelMetadata {

  private static final String USER_HOME = System.getProperty("user.home");
  private static final String UTF8 = "UTF-8";

  /**
   * Creating this logger initializes LoggerFactory, whose static block calls getFile while this
   * class may still be initializing, so USER_HOME must already be set. If LoggerFactory loads
   * first instead, this runs before its initialized flag is set and gets the dummy logger.
   */
  private static final Logger log = LoggerFactory.getInstance(XRebelMetadata.class);

  private XRebelMetadata() {}

  public static File getHome() {
    return new File(USER_HOME, ".xrebel");
  }

  public static File getFile(String filename) {
    return new File(getHome(), filename);
  }

  public static String readFile(String filename) {
    File file = getFile(filename);
    // A missing path and a directory both give null without logging.
    if (!file.isFile())
      return null;

    try {
      return FileUtils.readFileToString(file, UTF8);
    } catch (IOException e) {
      log.error("File reading error", e);
      return null;
    }
  }

  public static void writeFile(String filename, String data) {
    try {
      // commons-io creates the .xrebel folder if it does not exist yet, and replaces any existing
      // content.
      FileUtils.writeStringToFile(getFile(filename), data, UTF8);
    } catch (IOException e) {
      log.error("File writing error", e);
    }
  }
}
