package com.talnolio.xrebel.modules.sdk;

import com.talnolio.xrebel.modules.CoreModule;

/**
 * A module that is initialized with the core module it depends on.
 *
 * @param <In>
 *   Type of the module that this dependent module depends upon.
 */
public interface DependentModule<In extends CoreModule> {

  /**
   * Called with the core module instance this module depends on.
   */
  void initialize(In module);

}
