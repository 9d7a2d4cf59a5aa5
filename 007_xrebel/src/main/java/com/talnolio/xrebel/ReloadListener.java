package com.talnolio.xrebel;

/**
 * Receives the callback that LicenseMulticaster fires.
 */
public interface ReloadListener {

  /**
   * Called when the same license is found to be in use elsewhere on the network.
   */
  void onChange();
}
