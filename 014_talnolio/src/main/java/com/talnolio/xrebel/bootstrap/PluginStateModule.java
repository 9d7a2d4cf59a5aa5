package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.modules.PluginEnablement;

/**
 * Makes the resolved plug-in state (which plug-ins are enabled) injectable.
 */
public class PluginStateModule extends AbstractModule {

  private final PluginEnablement pluginEnablement;

  public PluginStateModule(PluginEnablement pluginEnablement) {
    this.pluginEnablement = pluginEnablement;
  }

  @Override
  protected void configure() {
    // The same instance is injected everywhere, so all modules see one resolved enablement.
    bind(PluginEnablement.class).toInstance(pluginEnablement);
  }
}
