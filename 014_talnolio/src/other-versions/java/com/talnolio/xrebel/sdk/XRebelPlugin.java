/*
 * Base module for plugins. The constructor turns an XRebelPluginType and its sub-types into
 * XRebelPluginMetadata records. The binding helpers add a core module class to the CoreModule set
 * and wrap OptionalBinder for this module's binder.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.sdk.modules.CoreModule;

public abstract class XRebelPlugin extends XRebelModule {

  public final XRebelPluginMetadata defaultMetadata;
  public final XRebelPluginMetadata[] subPlugins;

  public XRebelPlugin(XRebelPluginType subType) {
    this(subType.pluginName, subType.isEnabledByDefault, subType.canBeDisabledByConfiguration, subType.subTypes);
  }
  
  /**
   * Copies one level only: each sub-type becomes a metadata entry in the same order, and the
   * sub-types' own sub-types are dropped. For JDBC this gives default metadata "jdbc" and four
   * sub-plugin entries.
   */
  protected XRebelPlugin(String _defaultPluginName, boolean isEnabledByDefault, boolean canBeDisabledByConfiguration, 
      XRebelPluginType[] _subPlugins) {

    defaultMetadata = new XRebelPluginMetadata(_defaultPluginName, isEnabledByDefault, canBeDisabledByConfiguration);
    subPlugins = new XRebelPluginMetadata[_subPlugins.length];
    for (int i = 0; i < _subPlugins.length; i++) {
      subPlugins[i] = new XRebelPluginMetadata(
          _subPlugins[i].pluginName, _subPlugins[i].isEnabledByDefault, _subPlugins[i].canBeDisabledByConfiguration);
    }
  }

  /**
   * Bind to the given core module class.
   * 
   * @param coreModuleClass The class to bind to core module.
   */
  protected final void bindToCoreModule(Class<? extends CoreModule> coreModuleClass) {
    // Called directly because this path does not go through the bind override, so lazy and
    // post-init registration would otherwise be skipped.
    bindLazyAndPostInit(coreModuleClass);
    bindCoreModule().a_3(coreModuleClass);
  }

  private LinkedBindingBuilder<CoreModule> bindCoreModule() {
    return bindingSetOf(CoreModule.class).a_3();
  }

  protected final <T> LinkedBindingBuilder<T> bindOptional(Class<T> type) {
    return OptionalBinder.a(binder(), type).b();
  }

  protected final <T> OptionalBinder<T> emptyOptional(Class<T> type) {
    return OptionalBinder.a(binder(), type);
  }

  protected final <T> LinkedBindingBuilder<T> defaultOptional(Class<T> type) {
    return OptionalBinder.a(binder(), type).a();
  }
}
