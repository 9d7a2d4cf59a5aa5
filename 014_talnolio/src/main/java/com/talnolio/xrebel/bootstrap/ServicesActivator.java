package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.OrderedModuleComparator;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Sets the core modules of the enabled plug-ins going once the injector exists: each core module
 * registers its processors with the boot-time services (ordered modules first, by their order),
 * then the classes loaded before the agent are redefined, then the post-init step runs.
 */
public class ServicesActivator {

  private static final Logger log = LoggerFactory.getLogger("Bootstrap");

  public static void activate(InstrumentingBoottimeServices services) {
    Injector injector = XRebelInjector.get();

    Set<CoreModule> modules = instancesOf(injector, new TypeLiteral<Set<CoreModule>>() {});
    List<OrderedCoreModule> ordered = new ArrayList<OrderedCoreModule>();
    List<CoreModule> unordered = new ArrayList<CoreModule>();
    for (CoreModule module : modules) {
      // Each module goes into exactly one of the two lists.
      if (module instanceof OrderedCoreModule) {
        ordered.add((OrderedCoreModule) module);
      } else {
        unordered.add(module);
      }
    }
    // Ordered modules are sorted and initialized first. Unordered ones follow in the set's
    // iteration order.
    Collections.sort(ordered, OrderedModuleComparator.INSTANCE);
    initialize(services, ordered);
    initialize(services, unordered);

    // Runs only after every core module has registered its processors, so earlier loaded classes
    // are redefined with all of them.
    services.retransformAll();

    // Post-init runs last, after retransformation.
    for (PostInitializable postInit : instancesOf(injector, new TypeLiteral<Set<PostInitializable>>() {})) {
      postInit.postInitialize();
    }
  }

  private static void initialize(InstrumentingBoottimeServices services, List<? extends CoreModule> modules) {
    for (CoreModule module : modules) {
      log.info("Initializing core module {}", module.getClass().getName());
      // An exception here propagates and stops the remaining modules and the later steps.
      module.initialize(services);
    }
  }

  /**
   * The bound set, or an empty one when no plug-in contributed to it.
   */
  private static <T> Set<T> instancesOf(Injector injector, TypeLiteral<Set<T>> type) {
    Key<Set<T>> key = Key.get(type);
    // An unbound set gives an empty set instead of asking the injector for a binding no plug-in
    // made.
    if (injector.getExistingBinding(key) == null) {
      return Collections.emptySet();
    }
    return injector.getInstance(key);
  }
}
