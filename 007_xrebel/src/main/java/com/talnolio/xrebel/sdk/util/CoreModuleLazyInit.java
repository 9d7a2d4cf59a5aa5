package com.talnolio.xrebel.sdk.util;

/**
 * Implemented by entry points whose core module is initialized lazily.
 */
public interface CoreModuleLazyInit {
  /**
   * Initializes the core module.
   */
  void lazyInitialize();
}
