/*
 * Tracks registered module stubs and the class loaders seen so far, and activates each stub in
 * every loader where the stub says it applies. New stubs are activated in all remembered loaders,
 * and new loaders get all registered stubs, so the order of register and initializeClassLoader
 * calls does not change which pairs get activated. Each activation result is stored per stub in a
 * weak map keyed by the target loader. getLoadedModuleIn reads that map, walking up the parent
 * chain when needed.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.modules.DependentModuleClassLoader;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Manages the set of registered dependent modules.
 * Active dependent modules are loaded through a {@link DependentModuleClassLoader} on top of the target classloader.
 */
@Singleton
public class DependentModuleManager implements ModuleLoader {
  private static final Logger logger = LoggerFactory.getLogger("Module Loader");
  private final List<DependentModuleStub<?>> registeredStubs = new ArrayList<DependentModuleStub<?>>();
  private final TemporaryStorageProvider temporaryStorage;
  private final HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>> activeModules =
      new HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>>();

  /**
   * Weak keys let collected loaders drop out of the set, and the synchronized wrapper guards the
   * array copy taken in register.
   */
  private final Set<ClassLoader> classLoaders = Collections.synchronizedSet(SetFactory.create(new WeakHashMap<ClassLoader, Boolean>()));

  @Inject
  public DependentModuleManager(TemporaryStorageProvider temporaryStorage) {
    this.temporaryStorage = temporaryStorage;
  }

  public synchronized void register(DependentModuleStub<?> stub) {
    // Activate the module in all known classloaders:
    for (ClassLoader loader : classLoaders.toArray(new ClassLoader[0])) {
      activateIn(loader, Arrays.<DependentModuleStub<?>>asList(stub));
    }
    registeredStubs.add(stub);
  }

  @Override
  public synchronized void initializeClassLoader(ClassLoader loader) {
    classLoaders.add(loader);
    activateIn(loader, registeredStubs);
  }

  private void activateIn(ClassLoader loader, List<DependentModuleStub<?>> stubs) {
    // Module loaders created below are skipped, so they never receive modules of their own.
    if (loader instanceof DependentModuleClassLoader) return;
    String loaderName = Platform.identityString(loader);

    ClassResourceSource resourceSource = null;
    try {
      resourceSource = new ClassLoaderResourceSource(loader);
    } catch (SecurityException e) {
      logger.error("Error initializing class resource source for " + loaderName, e);
      return;
    } catch (NoSuchMethodException e) {
      logger.error("Error initializing class resource source for " + loaderName, e);
      return;
    }

    // Created lazily and shared by every stub activated in this pass, so one call creates at most
    // one module loader per target loader.
    DependentModuleClassLoader moduleLoader = null;
    for (DependentModuleStub<?> stub : stubs) {
      if (stub.shouldActivateIn(loader, resourceSource)) {
        logger.debug("Module " + stub + " should activate in " + loaderName);

        WeakHashMap<ClassLoader, DependentModule<?>> moduleMap = activeModules.get(stub);
        if (moduleMap == null) {
          moduleMap = new WeakHashMap<ClassLoader, DependentModule<?>>();
          activeModules.put(stub, moduleMap);
        }
        // A stub already active in this loader is skipped, which keeps repeated register or
        // initialize calls from activating it twice.
        if (moduleMap.containsKey(loader))
          continue;
        try {
          if (moduleLoader == null) {
            moduleLoader = new DependentModuleClassLoader(loader);
          }
          DependentModule<?> module = stub.activateIn(moduleLoader, temporaryStorage);
          logger.info("Activated module " + module + " in " + loaderName);
          moduleMap.put(loader, module);
        } catch (Throwable e) {
          logger.error("Error activating module " + stub + " in " + loaderName, e);
        }
      }
    }
  }

  /**
   * If a module has been activated in the given or, if possible, a parent classloader,
   * returns the active module, null otherwise.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends CoreModule> DependentModule<T> getLoadedModuleIn(ClassLoader loader, DependentModuleStub<T> stub) {
    WeakHashMap<ClassLoader, DependentModule<?>> moduleMap = activeModules.get(stub);
    if (moduleMap != null) {
      DependentModule<T> module = (DependentModule<T>) moduleMap.get(loader);
      if (module != null) {
        return module;
      }
      // On an exact miss, the stub is first tried in this loader, and then the loader and its
      // parents are searched. Example: a module active only in parent P, with the stub not
      // applicable to child C, returns P's module. A stub with no map at all, meaning it was never
      // activated anywhere, returns null without trying.
      activateIn(loader, Arrays.<DependentModuleStub<?>>asList(stub));
      while (loader != null) {
        module = (DependentModule<T>) moduleMap.get(loader);
        if (module != null)
          return module;
        loader = loader.getParent();
      }
    }
    return null;
  }

}
