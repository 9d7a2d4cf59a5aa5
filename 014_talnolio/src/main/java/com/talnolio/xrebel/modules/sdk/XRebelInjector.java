/*
 * Builds a single process-wide Guice injector and hands it out through static accessors: a
 * production-stage root injector is made from the root module, and a child injector for the
 * remaining modules is created from it inside a privileged action.
 */
package com.talnolio.xrebel.modules.sdk;

import com.talnolio.xrebel.Privileged;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.Stage;

import java.security.PrivilegedAction;
import java.util.List;

@Singleton
public class XRebelInjector {

  private static Injector INSTANCE;

  public static Injector createInjector(final Module rootModule, final List<Module> childModules) {
    // Only the first call builds anything; later calls return the stored injector and ignore their
    // module arguments.
    if (INSTANCE == null) {
      final Injector rootInjector = Guice.createInjector(Stage.PRODUCTION, rootModule);
      INSTANCE = Privileged.runPrivileged(new PrivilegedAction<Injector>() {

        @Override
        public Injector run() {
          return rootInjector.createChildInjector(childModules);
        }
      });
    }
    return INSTANCE;
  }

  public static Injector get() {
    if (INSTANCE == null) {
      throw new IllegalStateException("XRebelInjector not initialized");
    }
    return INSTANCE;
  }

  public static <T> T getInstance(Class<T> type) {
    return INSTANCE.getInstance(type);
  }

}
