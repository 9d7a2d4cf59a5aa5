/*
 * Wires the custom profiling plugin into dependency injection: configure registers the module and
 * entry point classes, and a provider method supplies the ProfilingConfig that pattern-based name
 * resolution is built from.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.bundled.com.google.inject.Provides;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.customprofiling.sdk.CustomEntryPointContext;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;
import com.talnolio.xrebel.profilingconf.ProfilingConfigLoader;

import java.io.File;

public class CustomProfilingPlugin extends XRebelPluginModule {

  public CustomProfilingPlugin() {
    // Tags the module with the custom profiling plugin type.
    super(XRebelPluginType.CUSTOM_PROFILING);
  }

  @Override
  protected void configure() {

    bindToCoreModule(CustomProfilingModule.class);

    bind(EntryPointInfos.class);
    bind(CustomEntryPointContext.class);

    // Every EntryPointNameResolver injection gets the pattern-based resolver, which is built from
    // the ProfilingConfig provided below.
    bind(EntryPointNameResolver.class).to(PatternEntryPointNameResolver.class);

  }

  /**
   * The profiling configuration, read once from profiling-config.xml in the agent's configuration
   * directory.
   */
  @Provides
  @Singleton
  ProfilingConfig profilingConfig(RebelConfiguration configuration) {
    return new ProfilingConfigLoader(new File(configuration.configDir, "profiling-config.xml")).load();
  }

}
