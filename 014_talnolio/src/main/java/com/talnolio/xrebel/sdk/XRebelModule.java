package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.binder.AnnotatedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.sdk.modules.CoreModulePostInit;
import com.talnolio.xrebel.sdk.util.CoreModuleLazyInit;

/**
 * Base module in which every concrete class bound through bind() is also added to the lazy-init
 * and post-init sets when it implements those interfaces.
 */
public abstract class XRebelModule extends AbstractModule {

  @Override
  protected <T> AnnotatedBindingBuilder<T> bind(Class<T> interfaze) {
    // Registers the class in the init sets before the normal binding is returned.
    bindLazyAndPostInit(interfaze);
    return binder().bind(interfaze);
  }

  protected final LinkedBindingBuilder<CoreModuleLazyInit> bindCoreModuleLazyInit() {
    return bindingSetOf(CoreModuleLazyInit.class).addBinding();
  }

  protected final LinkedBindingBuilder<CoreModulePostInit> bindCoreModulePostInit() {
    return bindingSetOf(CoreModulePostInit.class).addBinding();
  }
  
  protected final <T> Multibinder<T> bindingSetOf(Class<T> type) {
    return Multibinder.newSetBinder(binder(), type);
  }

  /**
   * Interfaces are skipped because they cannot be instantiated as set members.
   */
  protected void bindLazyAndPostInit(Class<?> interfaze) {
    if (interfaze.isInterface()) {
      return;
    }
    
    // Looks only at the interfaces the class declares itself, not at interfaces inherited from
    // superclasses.
    for (Class<?> iface : interfaze.getInterfaces()) {
      // This is true when iface is CoreModuleLazyInit or one of its supertypes.
      if (iface.isAssignableFrom(CoreModuleLazyInit.class)) {
        bindCoreModuleLazyInit().to((Class<? extends CoreModuleLazyInit>)interfaze);
      }
      if (iface.isAssignableFrom(CoreModulePostInit.class)) {
        bindCoreModulePostInit().to((Class<? extends CoreModulePostInit>)interfaze);
      }
    }
  }
}
