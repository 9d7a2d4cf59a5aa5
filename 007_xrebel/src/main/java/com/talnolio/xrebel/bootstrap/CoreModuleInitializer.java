/*
 * Starts the core modules through Guice. A production-stage injector built from the general
 * binding module gets a child injector for the core modules. Every CoreModule in the injected set
 * is initialized with the boot-time services. One redefinition run then applies the processors
 * those modules queued for loaded classes, and each PostInitializable in the injected set is
 * post-initialized.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ModuleOrderComparator;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.Stage;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CoreModuleInitializer {

    public static void bootstrapModules(BoottimeServicesImpl boottimeServices, Module generalBindingModule, List<Module> coreModules) {
        // In Stage.PRODUCTION Guice creates singletons eagerly while building the injector, before
        // any module's initialize runs.
        Injector injector = com.talnolio.xrebel.bundled.com.google.inject.Guice.createInjector(Stage.PRODUCTION, generalBindingModule).createChildInjector(coreModules);

        initializeCoreModules(boottimeServices, injector);

        // Comes after all initialize calls, so processors added by addBoottimeCBP during
        // initialization are applied together, before post-initialization.
        boottimeServices.redefineBoottimeClasses();

        // module post-initialization stage
        runPostInitializers(injector);
    }

    private static void initializeCoreModules(BoottimeServicesImpl boottimeServices, Injector injector) {
        // The anonymous subclass keeps the generic type Set<CoreModule> for Guice.
        Key<Set<CoreModule>> key = new Key<Set<CoreModule>>() { };
        Set<CoreModule> modules = injector.getInstance(key);
        List<OrderedCoreModule> ordered = new ArrayList<OrderedCoreModule>(modules.size());
        List<CoreModule> unordered = new ArrayList<CoreModule>(modules.size());

        for (CoreModule module : modules) {
            if (module instanceof OrderedCoreModule) {
                ordered.add((OrderedCoreModule) module);
            } else {
                unordered.add(module);
            }
        }

        // Ordered modules are sorted by ModuleOrderComparator and all run before the others, which
        // follow in the set's iteration order.
        Collections.sort(ordered, ModuleOrderComparator.INSTANCE);

        initializeModules(boottimeServices, ordered);
        initializeModules(boottimeServices, unordered);
    }

    private static void initializeModules(BoottimeServicesImpl boottimeServices, List<? extends CoreModule> modules) {
        for (CoreModule module : modules) {
            module.initialize(boottimeServices);
        }
    }

    private static void runPostInitializers(Injector injector) {
        Set<PostInitializable> postInitializers = injector.getInstance(new Key<Set<PostInitializable>>() { });
        for (PostInitializable postInitializer: postInitializers) {
            postInitializer.postInitialize();
        }
    }

}
