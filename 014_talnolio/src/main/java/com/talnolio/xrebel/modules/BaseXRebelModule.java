/*
 * Guice module base that, on every bind(Class) call, also enrolls the bound class in the
 * LazyInitializable and PostInitializable set bindings when it declares either interface.
 * Subclasses bind as usual, and the set helpers reach shared Multibinder sets that Guice merges
 * across modules.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.binder.AnnotatedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.binder.LinkedBindingBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.Multibinder;

public abstract class BaseXRebelModule extends AbstractModule {
  @Override
  protected <T> AnnotatedBindingBuilder<T> bind(Class<T> clazz) {
    // Runs before the ordinary binding so that the class also joins the init sets; the returned
    // builder is not affected.
    bindLazyAndPostInit(clazz);
    return binder().bind(clazz);
  }

  protected final LinkedBindingBuilder<LazyInitializable> bindCoreModuleLazyInit() {
    return bindingSetOf(LazyInitializable.class).addBinding();
  }

  protected final LinkedBindingBuilder<PostInitializable> bindCoreModulePostInit() {
    return bindingSetOf(PostInitializable.class).addBinding();
  }

  protected final <T> Multibinder<T> bindingSetOf(Class<T> clazz) {
    return Multibinder.newSetBinder(binder(), clazz);
  }

  protected void bindLazyAndPostInit(Class<?> clazz) {
    // Interfaces are never enrolled as set targets.
    if (clazz.isInterface()) return;
    // Only interfaces declared directly on clazz are examined. A match means LazyInitializable or
    // PostInitializable is assignable to that interface.
    for (Class<?> ifc : clazz.getInterfaces()) {
      if (ifc.isAssignableFrom(LazyInitializable.class)) {
        bindCoreModuleLazyInit().to((Class<? extends LazyInitializable>) clazz);
      }
      if (ifc.isAssignableFrom(PostInitializable.class)) {
        bindCoreModulePostInit().to((Class<? extends PostInitializable>) clazz);
      }
    }
  }
}
