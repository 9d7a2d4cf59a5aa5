package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.sdk.DependentModule;

/**
 * Resolves dependent modules per application class loader. A stub describes a module, and this
 * interface returns that module as loaded in the given loader.
 */
public interface ModuleLoader {

  /**
   * Enables individual dependent modules to handle specific requirements of the current dependency classloader.
   */
  void initializeClassLoader(ClassLoader appClassLoader);

  /**
   * Returns the dependent module loaded in the specific classloader based on the supplied module stub.
   */
  <T extends CoreModule> DependentModule<T> getLoadedModuleIn(ClassLoader appClassLoader, DependentModuleStub<T> moduleStub);

}
