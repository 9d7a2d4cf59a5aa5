package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

/**
 * Guice singleton that helps to control initialization
 * that depends on primary XRebelUI rendering.
 */
@Singleton
public class XRebelUIListener implements CoreModuleLazyInit {

  /**
   * volatile is perfect here as we don't have operations that
   * need consistent view of 2+ variables!
   */
  private volatile boolean rendered = false;

  @Override
  public void lazyInitialize() {
    // Set once and never reset, so the flag only moves from false to true.
    rendered = true;
  }

  public boolean isUIRendered() {
    return rendered;
  }
}
