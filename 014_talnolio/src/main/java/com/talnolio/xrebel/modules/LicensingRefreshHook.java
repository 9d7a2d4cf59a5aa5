package com.talnolio.xrebel.modules;

/**
 * A part that has work to do after the core modules are initialized (for example once licensing is
 * known).
 */
public interface LicensingRefreshHook {

  /**
   * Runs only after the core modules are initialized, so licensing can be consulted.
   */
  void postInitialize();
}
