package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.customprofiling.sdk.CustomEntryPointContext;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class CustomProfilingPlugin extends XRebelPluginModule {

  public CustomProfilingPlugin() {
    super(XRebelPluginType.CUSTOM_PROFILING);
  }

  @Override
  protected void configure() {

    // The module is run as a core module during boot.
    bindToCoreModule(CustomProfilingModule.class);

    bind(EntryPointInfos.class);
    bind(CustomEntryPointContext.class);

    // Entry point names are resolved by matching configured patterns.
    bind(EntryPointNameResolver.class).to(PatternEntryPointNameResolver.class);

  }

}
