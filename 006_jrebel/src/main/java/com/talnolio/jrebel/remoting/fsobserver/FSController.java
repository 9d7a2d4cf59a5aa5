package com.talnolio.jrebel.remoting.fsobserver;

/**
 * Decides which file changes concern the remoting configuration rather than the synced files.
 */
public class FSController {

  /** rebel.xml and rebel-remote.xml define what is synchronized and where. */
  public static boolean isConfigurationFile(String fileName) {
    // Compares the bare name exactly and case-sensitively; a full path or other casing does not
    // match.
    return "rebel.xml".equals(fileName) || "rebel-remote.xml".equals(fileName);
  }
}
