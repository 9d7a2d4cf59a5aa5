/*
 * Plugin module base that carries enablement metadata for a plugin and its sub-plugins, copied
 * from an XRebelPluginType at construction. In configure, subclasses add their core module class
 * to the shared CoreModule set binding. They may also declare optional bindings whose value
 * another module can supply.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;

public abstract class XRebelPluginModule extends BaseXRebelModule {
  /**
   * Use this field to declare metadata about your module, e.g. should it be enabled by default
   * and can it be disabled over configuration.
   */
  public final XRebelPluginMetadata defaultMetadata;
  public final XRebelPluginMetadata[] subPlugins;

  public XRebelPluginModule(XRebelPluginType type) {
    this(type.pluginName, type.isEnabledByDefault, type.canBeDisabledByConfiguration, type.subTypes);
  }

  protected XRebelPluginModule(String name, boolean isEnabled, boolean canBeDisabled, XRebelPluginType[] subTypes) {
    defaultMetadata = new XRebelPluginMetadata(name, isEnabled, canBeDisabled);
    // One metadata entry per sub-type, in the same order; an empty subTypes array gives an empty
    // array.
    subPlugins = new XRebelPluginMetadata[subTypes.length];
    for (int i=0; i<subTypes.length; i++) {
      subPlugins[i] = new XRebelPluginMetadata(subTypes[i].pluginName, subTypes[i].isEnabledByDefault, subTypes[i].canBeDisabledByConfiguration);
    }
  }

  protected final void bindToCoreModule(Class<? extends CoreModule> clazz) {
    // Enrolls the class in the lazy and post-init sets first, then adds it to the CoreModule set.
    bindLazyAndPostInit(clazz);
    bindCoreModule().to(clazz);
  }

  private LinkedBindingBuilder<CoreModule> bindCoreModule() {
    return bindingSetOf(CoreModule.class).addBinding();
  }

  protected final <T> LinkedBindingBuilder<T> bindOptional(Class<T> clazz) {
    return OptionalBinder.newOptionalBinder(binder(), clazz).setBinding();
  }

  protected final <T> OptionalBinder<T> emptyOptional(Class<T> clazz) {
    return OptionalBinder.newOptionalBinder(binder(), clazz);
  }

  protected final <T> LinkedBindingBuilder<T> defaultOptional(Class<T> clazz) {
    // Under Guice OptionalBinder rules, a value bound through bindOptional replaces the default
    // set here.
    return OptionalBinder.newOptionalBinder(binder(), clazz).setDefault();
  }
}
