/*
 * Activates registered DependentModuleStub instances in each host class loader whose classes they
 * accept, and remembers the resulting modules per stub and per loader. addStub tries a new stub in
 * every loader already seen, and initializeClassLoader tries every stub in a new loader, so each
 * stub/loader pair is tried by whichever of the two calls comes second. activateStubs, which is
 * synchronized, creates at most one live DependentModuleClassLoader per host loader and shares it
 * among all stubs activated there. getLoadedModuleIn looks a module up for a loader, activating on
 * demand and then walking up the parent chain.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.StringSets;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.Platform;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Singleton
public class DependentModuleLoader implements ModuleLoader {

  private static final Logger logger = LoggerFactory.getLogger("Module Loader");

  /**
   * Copy-on-write so that activateStubs can iterate the list while addStub appends to it from
   * another thread.
   */
  private final List<DependentModuleStub<?>> stubs = new CopyOnWriteArrayList<>();
  private final TemporaryStorageProvider storageProvider;

  /**
   * Per stub, the modules activated in each host loader; weak keys let a host loader be collected
   * along with its entry.
   */
  private final HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>> activatedModules =
      new HashMap<>();
  /**
   * Values are weak references, so a collected module loader reads as null and is recreated on the
   * next activation.
   */
  private final WeakHashMap<ClassLoader, WeakReference<DependentModuleClassLoader>> moduleClassLoaders =
      new WeakHashMap<>();
  /**
   * Loaders passed to initializeClassLoader, held weakly; addStub copies it to an array before
   * iterating.
   */
  private final Set<ClassLoader> initializedLoaders = Collections.synchronizedSet(StringSets.newWeakSet(new WeakHashMap()));

  @Inject
  public DependentModuleLoader(TemporaryStorageProvider storageProvider) {
    this.storageProvider = storageProvider;
  }

  public void addStub(DependentModuleStub<?> stub) {
    stubs.add(stub);
    ClassLoader[] loaders = initializedLoaders.toArray(new ClassLoader[]{});
    for (ClassLoader loader : loaders) {
      activateStubs(loader, Arrays.<DependentModuleStub<?>>asList(stub));
    }
  }

  @Override
  public void initializeClassLoader(ClassLoader loader) {
    initializedLoaders.add(loader);
    activateStubs(loader, stubs);
  }

  /**
   * Synchronized so the containsKey check and the put on a stub's activation map cannot
   * interleave, which keeps one module per stub per loader.
   */
  private synchronized void activateStubs(ClassLoader loader, List<DependentModuleStub<?>> stubsToCheck) {
    // Refuse to activate the module in its own isolated classloader
    if (loader instanceof DependentModuleClassLoader) return;
    String id = Platform.identityString(loader);
    ClassLoaderResourceSource classSource;
    try {
      classSource = new ClassLoaderResourceSource(loader);
    } catch (SecurityException e) {
      logger.error("Error initializing class resource source for " + id, e);
      return;
    } catch (NoSuchMethodException e) {
      logger.error("Error initializing class resource source for " + id, e);
      return;
    }
    // Reuse the module classloader already created for this loader, if it is still alive
    DependentModuleClassLoader moduleLoader = null;
    if (moduleClassLoaders.containsKey(loader)) {
      moduleLoader = moduleClassLoaders.get(loader).get();
    }
    for (DependentModuleStub<?> stub : stubsToCheck) {
      // A rejecting stub leaves no record, so it is asked again on every later call for this
      // loader.
      if (!stub.shouldActivateIn(loader, classSource)) continue;
      logger.debug("Module " + stub + " should activate in " + id);
      WeakHashMap<ClassLoader, DependentModule<?>> activated = activatedModules.get(stub);
      if (activated == null) {
        activated = new WeakHashMap<>();
        activatedModules.put(stub, activated);
      }
      // Already activated here; this is what makes repeated calls from addStub,
      // initializeClassLoader and getLoadedModuleIn harmless.
      if (activated.containsKey(loader)) continue;

      //activate
      try {
        // The module loader is created lazily, only when the first stub actually activates, and
        // then reused by the remaining stubs in this pass.
        if (moduleLoader == null) {
          moduleLoader = new DependentModuleClassLoader(loader);
          moduleClassLoaders.put(loader, new WeakReference<>(moduleLoader));
        }
        DependentModule<?> instance = stub.activateIn(moduleLoader, storageProvider);
        logger.info("Activated module " + instance + " in " + id);
        activated.put(loader, instance);
      } catch (Throwable t) {
        // A failed activation is not recorded, so it is retried on a later call; a module loader
        // created just before the failure stays registered and is reused.
        logger.error("Error activating module " + stub + " in " + id, t);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends CoreModule> DependentModule<T> getLoadedModuleIn(ClassLoader childloader,
                                                                     DependentModuleStub<T> stub) {
    // A null map means this stub has never been accepted by any loader, and the method returns
    // null without trying to activate it.
    WeakHashMap<ClassLoader, DependentModule<?>> activated = activatedModules.get(stub);
    if (activated != null) {
      ClassLoader loader = childloader;
      DependentModule<T> module = (DependentModule<T>)activated.get(loader);
      if (module != null) {
        return module;
      } else {
        // module might be loaded in a parent classloader, so the whole hierarchy is taken into account
        activateStubs(loader, Arrays.<DependentModuleStub<?>>asList(stub));
        while (loader != null) {
          module = (DependentModule<T>)activated.get(loader);
          if (module != null) {
            return module;
          }
          loader = loader.getParent();
        }
      }
    }
    return null;
  }
}
