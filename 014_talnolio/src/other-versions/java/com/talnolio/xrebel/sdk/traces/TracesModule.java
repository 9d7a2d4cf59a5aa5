/*
 * Installs trace collection at startup. initialize always adds a TraceCollectingTransformer to the
 * instrumentation, passing the classes instrumented at boot time only when boot time is enabled,
 * and in that case it also registers a second transformer for boot-time instrumentation.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.TraceCollectingTransformer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Singleton
public class TracesModule implements CoreModule {

  private final TracesConfiguration tracesConfig;
  private final TracingFilter tracingFilter;
  private final Set<Class<?>> bootTimeInstrumentedClasses;

  @Inject
  public TracesModule(TracesConfiguration tracesConfig, TracingFilter tracingFilter,
                      Map<Class<?>, List<BytecodeProcessor>> instrumentedClasses) {
    this.tracesConfig = tracesConfig;
    this.tracingFilter = tracingFilter;
    // Only the keys are kept; as a Map key set, it reflects the injected map rather than a copy of
    // it.
    this.bootTimeInstrumentedClasses = instrumentedClasses.keySet();
  }

  @Override
  public void initialize(BoottimeServices services) {
    // Boot-time instrumented classes are only handed over when boot time is enabled.
    services.getInstrumentation().addTransformer(
            new TraceCollectingTransformer(tracesConfig, tracingFilter, services.isBootTimeEnabled() ? bootTimeInstrumentedClasses : null)
    );
    // The boot-time transformer is created without the class set and is only added when boot time
    // is enabled.
    if (services.isBootTimeEnabled()) {
      services.addBootTimeTransformer(new TraceCollectingTransformer(tracesConfig, tracingFilter));
    }
  }
}
