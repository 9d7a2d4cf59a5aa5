package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.util.Collection;

/**
 * What a {@link TriggerBuffer} does with the values gathered since its last run. The scheduled flag
 * tells the buffer's job that a run is due.
 */
public abstract class TriggerAction<T> {

  /**
   * Volatile so that a change made on one thread is seen by the buffer's job running on another.
   */
  private volatile boolean scheduled;

  public abstract void onTrigger(Collection<T> triggeredValues);

  public boolean getScheduled() {
    return scheduled;
  }

  public void setScheduled(boolean scheduled) {
    this.scheduled = scheduled;
  }
}
