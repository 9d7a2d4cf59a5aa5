/*
 * Bundles a module, its JRebel facet configuration and its IDE module wrapper so that sub-tab
 * models receive them as one value. The references are fixed at construction, and each getter
 * returns the stored reference.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;

class ModuleDataDto {
  private final Module module;
  private final JRebelFacetConfiguration configuration;
  private final IntellijIdeModule ideModule;

  ModuleDataDto(Module module, JRebelFacetConfiguration configuration, IntellijIdeModule ideModule) {
    this.module = module;
    this.configuration = configuration;
    this.ideModule = ideModule;
  }

  public Module getModule() {
    return module;
  }

  public JRebelFacetConfiguration getConfiguration() {
    return configuration;
  }

  public IntellijIdeModule getIdeModule() {
    return ideModule;
  }
}
