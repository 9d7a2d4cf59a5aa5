package com.talnolio.xrebel.conf;

/**
 * A part that re-reads its settings when the configuration is reloaded.
 */
public interface Reloadable {

  /**
   * Called on each configuration reload, so it may run many times.
   */
  void refresh();
}
