package com.talnolio.xrebel.sdk.clint.grails;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton public class ModuleLoaderHelper
{
  /**
   * Holds the most recently constructed instance so the static urlAdded can reach the injected
   * loader.
   */
  private static ModuleLoaderHelper INSTANCE;

  private ModuleLoader moduleLoader;

  @Inject public ModuleLoaderHelper(ModuleLoader moduleLoader)
  {
    this.moduleLoader = moduleLoader;
    INSTANCE = this;
  }
  
  /**
   * Initializes modules for the given class loader once an instance exists.
   *
   * @param targetLoader class loader to initialize modules for
   */
  public static void urlAdded(ClassLoader targetLoader)
  {
    // Before injection has created an instance, calls are silently dropped; those class loaders
    // are never initialized here.
    if (INSTANCE != null) {
      INSTANCE.moduleLoader.initializeClassLoader(targetLoader);
    }
  }
}
