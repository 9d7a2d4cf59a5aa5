package com.talnolio.xrebel.conf;

/**
 * A part that reads its thresholds from the user's settings; the settings route calls it again
 * after each change saved from the UI.
 */
public interface ConfigContributor {

  /**
   * May run many times; each call reads the thresholds anew.
   */
  void loadThresholds();
}
