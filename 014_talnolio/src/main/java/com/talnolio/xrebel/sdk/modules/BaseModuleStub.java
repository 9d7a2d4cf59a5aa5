/*
 * Loads a dependent module for its owner core module: activation extracts the module jar from the
 * resource path once, caches its URL, then loads the named class from that jar into the given
 * class loader and initializes it with the owner.
 */
package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleClassLoader;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.ModuleResources;
import com.talnolio.xrebel.modules.sdk.DependentModule;

import java.net.URL;

public abstract class BaseModuleStub<T extends CoreModule> implements DependentModuleStub<T> {

  protected static final String MODULE_RESOURCES_DIR = "com/talnolio/xrebel/modules";

  private final T owner;
  private final String resourcePath;
  private final String moduleClassName;

  private URL fileUrl;

  public BaseModuleStub(T owner, String resourcePath, String moduleClassName) {
    this.owner = owner;
    this.resourcePath = resourcePath;
    this.moduleClassName = moduleClassName;
  }

  @Override
  public DependentModule<T> activateIn(DependentModuleClassLoader classLoader, TemporaryStorageProvider tempProvider) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    DependentModule loadedModule = ModuleResources.loadModule(getDependentModuleJar(tempProvider), moduleClassName, classLoader);
    // The module is initialized with the owner before it is returned, so callers only receive an
    // initialized module.
    loadedModule.initialize(owner);
    return loadedModule;
  }

  /**
   * Synchronized so concurrent activations extract the jar only once; a null extraction result is
   * not cached, so a later call tries again.
   */
  private synchronized URL getDependentModuleJar(TemporaryStorageProvider tempProvider) {
    if (fileUrl == null) {
      fileUrl = ModuleResources.extractResource(resourcePath, tempProvider);
    }
    return fileUrl;
  }

}
