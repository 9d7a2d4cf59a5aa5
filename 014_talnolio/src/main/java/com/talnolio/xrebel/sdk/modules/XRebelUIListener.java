/*
 * Tracks whether the UI has loaded: lazy initialization sets a volatile flag that other threads
 * read through isUIRendered, and nothing resets it.
 */
package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.LazyInitializable;

@Singleton
public class XRebelUIListener implements LazyInitializable {
  private volatile boolean rendered = false;

  /**
   * Called when UI is loaded.
   */
  @Override
  public void lazyInitialize() {
    this.rendered = true;
  }

  public boolean isUIRendered() {
    return rendered;
  }
}
