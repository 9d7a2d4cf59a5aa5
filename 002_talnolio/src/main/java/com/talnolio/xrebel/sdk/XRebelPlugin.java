/*
 * Base class for plugins that are Guice modules: a subclass passes its XRebelPluginType (or
 * explicit flags) to the constructor and adds bindings from configure() through the protected
 * helpers. The constructor builds metadata for the plugin and one entry per sub-type. The set
 * helpers add elements to shared Guice multibinder sets. The optional helpers use OptionalBinder,
 * where a value set with setBinding wins over one set with setDefault.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.modules.PostInitializable;

public abstract class XRebelPlugin extends AbstractModule {

  /**
   * Built once in the constructor from the plugin's own name and flags.
   */
  public final XRebelPluginMetadata defaultMetadata;
  /**
   * One entry per sub-type, in the order of the type's subTypes array; it is empty when the type
   * has none.
   */
  public final XRebelPluginMetadata[] subPlugins;

  public XRebelPlugin(XRebelPluginType pluginType) {
    // Passes the type's canBeDisabledByConfiguration as the third argument, which becomes the
    // metadata flag of the same name. For example, WEBUI gives ("webui", true, false).
    this(pluginType.pluginName, pluginType.isEnabledByDefault, pluginType.canBeDisabledByConfiguration, pluginType.subTypes);
  }

  /**
   * subTypes must not be null. Each sub-plugin entry takes the sub-type's own flags, not the
   * parent's.
   */
  protected XRebelPlugin(String name, boolean enabledByDefault, boolean isAlwaysOn, XRebelPluginType[] subTypes) {
    this.defaultMetadata = new XRebelPluginMetadata(name, enabledByDefault, isAlwaysOn);
    this.subPlugins = new XRebelPluginMetadata[subTypes.length];
    for (int i = 0; i < subTypes.length; i++) {
      this.subPlugins[i] = new XRebelPluginMetadata(subTypes[i].pluginName, subTypes[i].isEnabledByDefault, subTypes[i].canBeDisabledByConfiguration);
    }
  }

  /* --- DSL ------------------------------------------------------------------------------------------------------ */

  protected final <T> Multibinder<T> bindingSetOf(Class<T> type) {
    // binder() is only usable while Guice runs configure(). Every call for the same type adds to
    // one Set<T>, so many plugins can contribute elements.
    return Multibinder.newSetBinder(binder(), type);
  }

  protected final LinkedBindingBuilder<CoreModule> bindCoreModule() {
    // Each call adds one more element to the injected Set<CoreModule>; the lazy-init and post-init
    // helpers below do the same for their own interfaces.
    return bindingSetOf(CoreModule.class).addBinding();
  }

  protected final LinkedBindingBuilder<LazyInitializable> bindCoreModuleLazyInit() {
    return bindingSetOf(LazyInitializable.class).addBinding();
  }

  protected final LinkedBindingBuilder<PostInitializable> bindCoreModulePostInit() {
    return bindingSetOf(PostInitializable.class).addBinding();
  }

  protected final <T> LinkedBindingBuilder<T> bindOptional(Class<T> type) {
    // Overrides any value registered through defaultOptional for the same type.
    return OptionalBinder.newOptionalBinder(binder(), type).setBinding();
  }

  protected final <T> LinkedBindingBuilder<T> defaultOptional(Class<T> type) {
    // Used only when no module calls bindOptional for this type.
    return OptionalBinder.newOptionalBinder(binder(), type).setDefault();
  }
}
