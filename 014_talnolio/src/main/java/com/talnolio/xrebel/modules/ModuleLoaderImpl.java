/*
 * Activates dependent modules in application class loaders and finds them again later.
 * registerStub and initializeClassLoader both call activateStubs, which pairs the new stub or
 * loader with everything already known, so each pair meets whichever of the two arrives first.
 * activateStubs asks each stub whether it applies, gives it the loader's shared
 * DependentModuleClassLoader and records the module per stub and loader. getLoadedModuleIn reads
 * those records and tries a late activation on a miss. It then falls back to the nearest parent
 * loader that holds the module.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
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
public class ModuleLoaderImpl implements ModuleLoader {

    private static final Logger log = LoggerFactory.getLogger("Module Loader");

    /**
     * Copy-on-write, so activateStubs can iterate the list while registerStub appends to it from
     * another thread.
     */
    private final List<DependentModuleStub<?>> stubs = new CopyOnWriteArrayList<DependentModuleStub<?>>();
    private final TemporaryStorageProvider storageProvider;

    /**
     * For each stub, the module active in each application loader; the weak keys let an unloaded
     * loader drop out.
     */
    private final HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>> loadedModules =
        new HashMap<DependentModuleStub<?>, WeakHashMap<ClassLoader, DependentModule<?>>>();
    /**
     * One module loader per application loader, shared by all stubs. It is held through a
     * WeakReference because the module loader references its parent strongly, and a strong value
     * would keep its own WeakHashMap key alive.
     */
    private final WeakHashMap<ClassLoader, WeakReference<DependentModuleClassLoader>> classLoaders =
        new WeakHashMap<ClassLoader, WeakReference<DependentModuleClassLoader>>();

    /**
     * Loaders seen so far, kept weakly, so that a stub registered later still reaches them.
     */
    private final Set<ClassLoader> knownLoaders = Collections.synchronizedSet(SetFactory.<ClassLoader> newSetFromMap(new WeakHashMap<ClassLoader, Object>()));

    @Inject
    public ModuleLoaderImpl(TemporaryStorageProvider storageProvider) {
        this.storageProvider = storageProvider;
    }

    public void registerStub(DependentModuleStub<?> stub) {
        stubs.add(stub);
        ClassLoader[] classLoadersCopy = knownLoaders.toArray(new ClassLoader[0]);
        for (ClassLoader cl : classLoadersCopy) {
            activateStubs(cl, Arrays.<DependentModuleStub<?>> asList(stub));
        }
    }

    @Override
    public void initializeClassLoader(ClassLoader classLoader) {
        knownLoaders.add(classLoader);
        activateStubs(classLoader, stubs);
    }

    private synchronized void activateStubs(ClassLoader classLoader, List<DependentModuleStub<?>> stubsToActivate) {
        if (classLoader instanceof DependentModuleClassLoader) { // don't try to activate modules in other module class loaders
            return;
        }

        String clName = Platform.identityString(classLoader);

        // If the loader cannot be probed reflectively, no stub activates in it and the error is
        // only logged.
        ClassResourceSource resourceSource;
        try {
            resourceSource = new ReflectiveClassResourceSource(classLoader);
        } catch (SecurityException e) {
            log.error("Error initializing class resource source for " + clName, e);
            return;
        } catch (NoSuchMethodException e) {
            log.error("Error initializing class resource source for " + clName, e);
            return;
        }

        // A cleared WeakReference gives null here, and a fresh module loader is then built below.
        DependentModuleClassLoader moduleClassLoader = null;
        if (classLoaders.containsKey(classLoader)) {
            moduleClassLoader = classLoaders.get(classLoader).get();
        }

        for (DependentModuleStub<?> stub : stubsToActivate) {
            if (stub.shouldActivateIn(classLoader, resourceSource)) {
                log.debug("Module " + stub + " should activate in " + clName);

                WeakHashMap<ClassLoader, DependentModule<?>> moduleMap = loadedModules.get(stub);
                if (moduleMap == null) {
                    moduleMap = new WeakHashMap<ClassLoader, DependentModule<?>>();
                    loadedModules.put(stub, moduleMap);
                }

                // Skips a pair that is already active, for example one reached by both
                // registerStub and initializeClassLoader.
                if (moduleMap.containsKey(classLoader)) {
                    continue;
                }

                // Any Throwable is caught so one failing stub does not stop the others; nothing is
                // recorded for it, so a later call tries it again.
                try {
                    if (moduleClassLoader == null) {
                        moduleClassLoader = new DependentModuleClassLoader(classLoader);
                        classLoaders.put(classLoader, new WeakReference<DependentModuleClassLoader>(moduleClassLoader));
                    }

                    DependentModule<?> module = stub.activateIn(moduleClassLoader, storageProvider);
                    log.info("Activated module " + module + " in " + clName);
                    moduleMap.put(classLoader, module);

                } catch (Throwable e) {
                    log.error("Error activating module " + stub + " in " + clName, e);
                }
            }
        }
    }

    /**
     * Returns null without trying activation when the stub has never activated in any loader,
     * since it then has no module map.
     */
    @Override
    public <T extends CoreModule> DependentModule<T> getLoadedModuleIn(ClassLoader classLoader, DependentModuleStub<T> stub) {
        WeakHashMap<ClassLoader, DependentModule<?>> moduleMap = loadedModules.get(stub);
        if (moduleMap != null) {
            ClassLoader originalClassLoader = classLoader;

            @SuppressWarnings("unchecked")
            DependentModule<T> module = (DependentModule<T>) moduleMap.get(originalClassLoader);
            if (module != null) {
                return module;
            } else {
                // try to activate the module for this new class loader
                this.activateStubs(originalClassLoader, Arrays.<DependentModuleStub<?>> asList(stub));
            }

            // The walk starts again at the original loader, because the activation above may have
            // just filled it. Example: loader A has parent B, the module exists only in B, and the
            // stub rejects A. A misses, activation adds nothing, and B's module is returned.
            while (classLoader != null) {
                @SuppressWarnings("unchecked")
                DependentModule<T> parentModule = (DependentModule<T>) moduleMap.get(classLoader);
                if (parentModule != null) {
                    return parentModule;
                }
                classLoader = classLoader.getParent();
            }
        }

        return null;
    }
}
