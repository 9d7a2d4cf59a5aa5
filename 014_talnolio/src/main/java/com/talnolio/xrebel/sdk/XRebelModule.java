/*
 * Base Guice module. Whenever a subclass binds a concrete class through bind, it also adds that
 * class to the LazyInitializable or PostInitializable set binding if the class declares one of
 * those interfaces. Subclasses can add further elements to these sets, or to any other set,
 * through the Multibinder helpers.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.binder.AnnotatedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.modules.LazyInitializable;

public abstract class XRebelModule extends AbstractModule {

  @Override
  protected <T> AnnotatedBindingBuilder<T> bind(Class<T> interfaze) {
    bindLazyAndPostInit(interfaze);
    return binder().bind(interfaze);
  }

  protected final LinkedBindingBuilder<LazyInitializable> bindCoreModuleLazyInit() {
    return bindingSetOf(LazyInitializable.class).addBinding();
  }

  protected final LinkedBindingBuilder<PostInitializable> bindCoreModulePostInit() {
    return bindingSetOf(PostInitializable.class).addBinding();
  }
  
  protected final <T> Multibinder<T> bindingSetOf(Class<T> type) {
    return Multibinder.newSetBinder(binder(), type);
  }

  /**
   * Only interfaces the class declares itself are checked, because getInterfaces returns none
   * inherited from superclasses. A class declaring both interfaces is added to both sets.
   */
  protected void bindLazyAndPostInit(Class<?> interfaze) {
    if (interfaze.isInterface()) {
      return;
    }
    
    for (Class<?> iface : interfaze.getInterfaces()) {
      // This is true when iface is LazyInitializable or one of its supertypes.
      if (iface.isAssignableFrom(LazyInitializable.class)) {
        bindCoreModuleLazyInit().to((Class<? extends LazyInitializable>)interfaze);
      }
      if (iface.isAssignableFrom(PostInitializable.class)) {
        bindCoreModulePostInit().to((Class<? extends PostInitializable>)interfaze);
      }
    }
  }
}
