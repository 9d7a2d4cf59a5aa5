/*
 * Toggles write permission on the agent file through one static flag shared by all callers. lock
 * removes the permission and sets the flag; unlock restores the permission only when the flag is
 * set, so unlock without an earlier lock does nothing.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;

import java.io.File;

@Singleton
public class AgentLocker {
  
  private static final EarlyLogger log = EarlyLogger.getInstance();
  
  private static volatile boolean locked = false;
  
  /**
   * Make agent unwritable.
   */
  public static void lock() {
    File file = AgentAccess.getAgentFile();
    try {
      file.setWritable(false);
      // The flag is set only when setWritable returns without throwing; a thrown exception leaves
      // it false.
      locked = true;
    } catch (Exception e) {
      locked = false;
      log.warn("Failed to lock agent. " + e.getMessage());
    }
  }
  
  /**
   * Make agent writable if necessary.
   */
  public static void unlock() {
    if (!locked) {
      return;
    }
    try {
      File file = AgentAccess.getAgentFile();
      file.setWritable(true);
      locked = false;
    } catch (Exception e) {
      log.warn("Failed to unlock agent. " + e.getMessage());
    }
  }
  
}
