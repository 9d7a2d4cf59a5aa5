/*
 * Injected singleton that stores itself in a static field so the static urlAdded() can reach the
 * module loader. Before injection, urlAdded() does nothing.
 */
package com.talnolio.xrebel.sdk.clint.grails;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class ModuleLoaderHelper {

  private static ModuleLoaderHelper INSTANCE;

  private ModuleLoader moduleLoader;

  @Inject
  public ModuleLoaderHelper(ModuleLoader moduleLoader) {
    this.moduleLoader = moduleLoader;
    INSTANCE = this;
  }

  public static void urlAdded(ClassLoader classLoader) {
    if (INSTANCE != null) {
      INSTANCE.moduleLoader.initializeClassLoader(classLoader);
    }
  }
}
