package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.bundled.com.google.inject.Binding;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;

import java.util.Set;

/**
 * Runs the lazy part of the core modules' setup (the LazyInitializable set that the plug-in modules
 * bind), once the web UI is first used.
 */
public class ModuleInitializer {

  public static void lazyInitializeModules() {
    Injector injector = XRebelInjector.get();
    Binding<Set<LazyInitializable>> binding = injector.getExistingBinding(new Key<Set<LazyInitializable>>() { });
    // No plug-in bound a LazyInitializable set, so there is nothing to run.
    if (binding == null) {
      return;
    }
    // Runs in the set's iteration order. Another call runs every lazyInitialize again.
    for (LazyInitializable module : binding.getProvider().get()) {
      module.lazyInitialize();
    }
  }
}
