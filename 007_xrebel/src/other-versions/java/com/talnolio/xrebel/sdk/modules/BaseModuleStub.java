/*
 * Placeholder for a dependent module that is not loaded until it is activated. activateIn extracts
 * the module's jar from the bundled resource path, caching the result in fileUrl, then loads the
 * named module class from it into the given class loader and initializes the new instance with the
 * owning core module before returning it.
 */
package com.talnolio.xrebel.sdk.modules;

import com.talnolio.xrebel.DependentModuleLoader;
import com.talnolio.xrebel.sdk.TemporaryStorageProvider;

import java.net.URL;

public abstract class BaseModuleStub<T extends CoreModule> implements DependentModuleStub<T> {

  protected static final String MODULE_RESOURCES_DIR = "com/talnolio/xrebel/modules";

  private final T owner;
  private final String resourcePath;
  private final String moduleClassName;
  private URL fileUrl;

  /**
   * @param moduleClassName - declared as a String and not as Class,
   * so that the module class is not loaded here.
   */
  public BaseModuleStub(T owner, String resourcePath, String moduleClassName) {
    this.owner = owner;
    this.resourcePath = resourcePath;
    this.moduleClassName = moduleClassName;
  }

  @Override
  public DependentModule<T> activateIn(DependentModuleClassLoader cl, TemporaryStorageProvider storage) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    DependentModule<T> rmt = (DependentModule<T>) DependentModuleLoader.loadModule(getDependentModuleJar(storage), moduleClassName, cl);
    rmt.initialize(owner);

    return rmt;
  }

  /**
   * Synchronized so concurrent activations share one extraction; a null result is not cached, so
   * extraction is tried again on the next call.
   */
  private synchronized URL getDependentModuleJar(TemporaryStorageProvider p) {
    if (fileUrl == null) {
      fileUrl = DependentModuleLoader.extractResource(resourcePath, p);
    }
    return fileUrl;
  }

}
