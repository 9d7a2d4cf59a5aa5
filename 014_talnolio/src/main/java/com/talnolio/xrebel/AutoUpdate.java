/*
 * Contract that auto-update callers use to query update state, block updates and run an update.
 */
package com.talnolio.xrebel;

import java.io.IOException;

public interface AutoUpdate {

  /**
   * Stops automatic updates
   */
  void disableUpdates();

  boolean isUpdatePending();

  void performUpdate() throws IOException, InterruptedException;

  boolean canUpdate();
  
  boolean isLocked();
  
  boolean isAutoUpdated();

}
