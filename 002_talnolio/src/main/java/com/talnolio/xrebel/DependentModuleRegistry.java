package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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

@Singleton
public class DependentModuleRegistry implements ModuleLoader {
  
  private static final Logger log = LoggerFactory.getLogger("Module Loader");
  
  /**
   * This is not synchronized. Registration and class loader initialization are assumed to happen
   * without concurrent changes.
   */
  final private List<DependentModuleStub<?>> stubs = new ArrayList<DependentModuleStub<?>>();
  final private TemporaryStorageProvider tempStorage;

  /**
   * The inner maps hold class loaders weakly, so an activated module does not keep its loader
   * alive.
   */
  final private HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>> activatedModules =
      new HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>>();

  // Backed by a WeakHashMap in order to get a weak HashSet, which is not provided by the JDK
  final private Set<ClassLoader> classLoaders = Collections.synchronizedSet(SetFactory.fromMap(new WeakHashMap<ClassLoader, Object>()));

  @Inject
  public DependentModuleRegistry(TemporaryStorageProvider tempStorage) {
    this.tempStorage = tempStorage;
  }
  
  /**
   * Activates the given stub in all known class loaders and remembers it for class loaders initialized later.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void registerModule(DependentModuleStub<?> stub) {
    // A snapshot is taken so the loop does not hit concurrent changes from initializeClassLoader
    // on the synchronized set.
    ClassLoader[] classLoadersCopy = classLoaders.toArray(new ClassLoader[0]);
    for (ClassLoader loader : classLoadersCopy) {
      activateModules(loader, (List) Arrays.asList(new DependentModuleStub[] {stub}));
    }
    
    // The stub is added after activating it in the existing loaders, and initializeClassLoader
    // covers any loader that arrives later. A loader added between the snapshot and this line can
    // miss this stub.
    stubs.add(stub);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public void initializeClassLoader(ClassLoader classLoader) {
    // The loader is recorded before activation, so a later registerModule also reaches it.
    classLoaders.add(classLoader);
    activateModules(classLoader, (List) stubs);
  }

  /**
   * Activates all known stubs that should activate in the given class loader. 
   */
  private void activateModules(
      ClassLoader classLoader, List<DependentModuleStub<?>> knownStubs) {

    if (classLoader instanceof DependentModuleClassLoader) {
      // Activating inside a DependentModuleClassLoader would nest module loaders within the
      // loaders built here.
      return; // Don't activate any stuff in our own class loader
    }
    
    String classLoadertoString = Platform.identityString(classLoader);
    
    DependentModuleClassLoader moduleClassLoader = null;
    ClassResourceFinder resourceSource = null;
    
    try {
      resourceSource = new ClassResourceFinder(classLoader);
    } catch (SecurityException e) {
      log.error("Error initializing class resource source for " + classLoadertoString, e);
      // If no resource finder can be built, no stub can decide whether to activate, so this loader
      // is skipped completely.
      return;
    } catch (NoSuchMethodException e) {
      log.error("Error initializing class resource source for " + classLoadertoString, e);
      return;
    }
    
    for (DependentModuleStub<?> stub : knownStubs) {
      if (stub.shouldActivateIn(classLoader, resourceSource)) {
        
        log.debug("Module " + stub + " should activate in " + classLoadertoString);
        
        WeakHashMap<ClassLoader, DependentModule<?>> classLoadersForStub = activatedModules.get(stub);
        
        if (classLoadersForStub == null) {
          classLoadersForStub = new WeakHashMap<ClassLoader, DependentModule<?>>();
          activatedModules.put(stub, classLoadersForStub);
        }

        // is this module already activated in this classloader?
        if (classLoadersForStub.containsKey(classLoader)) {
          continue;
        }
        
        try {
          if (moduleClassLoader == null) {
            // One module class loader is shared by all stubs activated in this loader, and it is
            // created only if at least one stub needs it.
            moduleClassLoader = new DependentModuleClassLoader(classLoader); // lazy initialize it
          }
          
          DependentModule<?> activatedModule = stub.activateIn(moduleClassLoader, tempStorage);
          
          log.info("Activated module " + activatedModule + " in " + classLoadertoString);
          classLoadersForStub.put(classLoader, activatedModule);
        } catch (Throwable e) {
          log.error("Error activating module " + stub + " in " + classLoadertoString, e);
        }

      }
    }    
  }  

  /**
   * Finds the loaded module in the given classLoader or one of its parents if it exists and returns it.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends CoreModule> DependentModule<T> getLoadedModuleIn(
      ClassLoader classLoader, DependentModuleStub<T> stub) {

    WeakHashMap<ClassLoader, DependentModule<?>> classLoadersForStub = activatedModules.get(stub);

    if (classLoadersForStub != null) {
      
      // Check hit directly
      ClassLoader current = classLoader;

      // Check also any parents of the classLoader - the module might have been resolved in the parent
      while (current != null) {
        // The search walks up the parent chain and stops at the bootstrap loader, which is null.
        // The nearest loader with the module wins.
        DependentModule<?> module = classLoadersForStub.get(current);
        
        if (module != null) {
          return (DependentModule<T>) module;
        }
        
        current = current.getParent();
      }
    }
    
    return null;
  }
}
