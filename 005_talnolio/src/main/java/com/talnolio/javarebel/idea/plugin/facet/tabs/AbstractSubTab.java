/*
 * Base class for JRebel settings subtabs. Each subclass supplies its component and title and
 * implements the modified, validate, apply, reset and refresh steps. The module, facet
 * configuration and IDE module are copied once from a ModuleDataDto at construction and shared
 * with subclasses.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Represents JRebel subtab for JRebel settings
 */
abstract class AbstractSubTab {

  final Module module;
  final JRebelFacetConfiguration configuration;
  final IntellijIdeModule ideModule;

  /**
   * The fields are final and set only here, so a tab stays bound to one module for its whole
   * lifetime.
   */
  AbstractSubTab(ModuleDataDto moduleDataDto) {
    this.configuration = moduleDataDto.getConfiguration();
    this.module = moduleDataDto.getModule();
    this.ideModule = moduleDataDto.getIdeModule();
  }

  abstract boolean isModified();

  abstract void validate() throws ConfigurationException;

  abstract void apply(boolean disabledOnly) throws ConfigurationException;

  @NotNull
  abstract JComponent getComponent();

  @NotNull
  abstract String getTitle();

  abstract void refreshVisuals(boolean disabledOnly);

  abstract void reset(boolean disabledOnly);

  //used to dispose swing-related resources held by the tab
  void disposeUIResources() {}
}
