/*
 * Creates one UserRootPreferences on first need. get reads the volatile field without locking, and
 * lazyInitialize re-checks under the lock so that racing callers share a single instance.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.LazyInitializable;

public class LazyProviderHolder implements LazyInitializable {
  private volatile PreferencesProvider provider;

  public PreferencesProvider get() {
    if (provider == null) {
      lazyInitialize();
    }
    return provider;
  }

  @Override
  public synchronized void lazyInitialize() {
    if (provider == null) {
      this.provider = new UserRootPreferences();
    }
  }
}
