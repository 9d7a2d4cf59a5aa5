/*
 * Sets up bytecode instrumentation for the custom profiling entries in the profiling configuration
 * at boot time. Each entry key without a '*' gets its own SignatureMatchInstrumenter, registered
 * both as a class processor and as an interceptor for that class name. Wildcard keys are only
 * collected. Both maps then go to one EntryPointInstrumenter2 that is applied to all classes.
 * Nothing is registered when the configuration has no class entries.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.EntryPointInstrumenter2;
import com.talnolio.xrebel.ProfilingConfigRegistry;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.SignatureMatchInstrumenter;
import com.talnolio.xrebel.profilingconf.ClassProfilingConfig;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class CustomProfilingModule implements CoreModule {
  private final ProfilingConfig profilingConfig;
  private final EntryPointInfos entryPointInfos;
  private final ProfilingConfigRegistry registry;
  private final BoottimeServices boottimeServices;

  @Inject
  public CustomProfilingModule(ProfilingConfig profilingConfig, EntryPointInfos entryPointInfos,
                               ProfilingConfigRegistry registry, BoottimeServices boottimeServices) {
    this.profilingConfig = profilingConfig;
    this.entryPointInfos = entryPointInfos;
    this.registry = registry;
    this.boottimeServices = boottimeServices;
  }

  @Override
  public void initialize(BoottimeServices services) {
    // With no class entries, neither per-class nor all-classes instrumenters are added, so classes
    // load unchanged.
    if (profilingConfig.classEntries.isEmpty()) {
      return;
    }

    Map<String, ClassProfilingConfig> entryPointConfigs = new HashMap<String, ClassProfilingConfig>();
    Map<String, ClassProfilingConfig> entryPointConfigsWithWildcards = new HashMap<String, ClassProfilingConfig>();
    for (Map.Entry<String, ClassProfilingConfig> entry : profilingConfig.classEntries.entrySet()) {
      final String entryPointKey = entry.getKey();
      // Keys with '*' cannot name a single class, so they get no per-class processor and are
      // matched only by the global EntryPointInstrumenter2.
      if (hasWildcard(entryPointKey)) {
        entryPointConfigsWithWildcards.put(entryPointKey, entry.getValue());
      } else {
        entryPointConfigs.put(entryPointKey, entry.getValue());
        // One instrumenter object serves as both the class processor and the interceptor for this
        // exact class name.
        SignatureMatchInstrumenter interceptor = new SignatureMatchInstrumenter(entryPointInfos, entryPointKey,
                                                                      entry.getValue(), registry);
        services.addCBP(entryPointKey, interceptor);
        services.registerInterceptor(entryPointKey, interceptor);
        // The class name is registered on the injected boottimeServices field, not on the services
        // argument used just above.
        boottimeServices.registerClassName(entryPointKey);
      }
    }
    // After the early return at least one entry exists, and each entry lands in one of the two
    // maps, so this holds whenever initialize gets this far.
    if (!entryPointConfigs.isEmpty() || !entryPointConfigsWithWildcards.isEmpty()) {
      services.addCBPForAllClasses(new EntryPointInstrumenter2(entryPointInfos, entryPointConfigs, entryPointConfigsWithWildcards));
    }
  }

  /**
   * Any '*' anywhere in the key counts, so "com.foo.*" and "*Service" are both treated as wildcard
   * keys.
   */
  private boolean hasWildcard(String entryPointKey) {
    return entryPointKey.indexOf('*') > -1;
  }
}
