package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.modules.CoreModule;

/**
 * Core module with a fixed order.
 */
public interface OrderedCoreModule extends CoreModule {

  /**
   * Position of this module relative to other ordered core modules.
   */
  int getOrder();

}
