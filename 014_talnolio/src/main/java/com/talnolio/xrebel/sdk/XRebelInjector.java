package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.Stage;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.security.PrivilegedActions;

import java.security.PrivilegedAction;
import java.util.List;

@Singleton
public class XRebelInjector {
  /**
   * A single injector shared by the whole process, set on the first call to createInjector.
   */
  private static Injector INSTANCE = null;
  
  /**
   * Creates the injector from the root module and a child injector with the
   * given child modules.
   * 
   * @param rootModule The {@link Module} to use for creating the root injector.
   * @param childModules The {@link Module}s to use for creating the child injector.
   * @return The injector to be used for creating class instances.
   */
  public static Injector createInjector(Module rootModule, final List<Module> childModules) {
    // There is no locking here; two threads making their first call at the same time could each
    // build an injector.
    if (INSTANCE == null) {
      // The root injector is built in PRODUCTION stage, and only its child injector is kept.
      final Injector i = Guice.createInjector(Stage.PRODUCTION, rootModule);
      // The child injector is created through PrivilegedActions.run.
      INSTANCE = PrivilegedActions.run(new PrivilegedAction<Injector>() {
        @Override
        public Injector run() {
          return i.createChildInjector(childModules);
        }
      });
    }

    return INSTANCE;
  }

  /**
   * @return the injector needed to build XRebel classes.
   * @throws IllegalStateException if the XRebelInjector has not been started. 
   * Use {@link #createInjector(Module, List)} to do that.
   */
  public static Injector get() {
    if (INSTANCE == null) {
      throw new IllegalStateException("XRebelInjector not initialized");
    }

    return INSTANCE;
  }
  
  /**
   * Unlike get(), this does not check for initialization; it throws NullPointerException if called
   * before createInjector.
   */
  public static <T> T getInstance(Class<T> clazz) {
    return INSTANCE.getInstance(clazz);
  }
}
