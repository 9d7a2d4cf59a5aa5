/*
 * Core module that passes class loaders to a ClassLoaderRegistry. At initialization it installs a
 * transformer that registers the loader given with each class transformation. After initialization
 * it registers the system class loader directly.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class ClassLoaderIntegrationModule implements CoreModule, PostInitializable {

  private final ClassLoaderRegistry registry;

  @Inject
  public ClassLoaderIntegrationModule(ModuleLoader moduleLoader) {
    this.registry = new ClassLoaderRegistry(moduleLoader);
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addTransformer(new ClassLoaderRegistrationTransformer(registry));
  }

  @Override
  public void postInitialize() {
    // Classes loaded by the system loader before the transformer was installed would not have
    // registered it, so it is registered here explicitly; the registry ignores repeats.
    registry.registerClassLoader(ClassLoader.getSystemClassLoader());
  }

}
