/*
 * Tracks which class loaders have been handed to the ModuleLoader, so that each one is initialized
 * once. Loaders are weak keys, so an unreachable loader drops out of the map instead of being kept
 * alive by it. The synchronized wrapper makes each single map call atomic.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ClassLoaderRegistry {

  private static final Logger logger = LoggerFactory.getLogger("ClassLoaders");

  private final ModuleLoader moduleLoader;
  private final Map<ClassLoader, Boolean> registeredLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

  public ClassLoaderRegistry(ModuleLoader moduleLoader) {
    this.moduleLoader = moduleLoader;
  }

  public void registerClassLoader(ClassLoader cl) {

    // The Spring ContextOverridingClassLoader is matched by class name, so no Spring classes are
    // needed on the classpath, and it is never registered.
    if ("org.springframework.context.support.ContextTypeMatchClassLoader$ContextOverridingClassLoader"
        .equals(cl.getClass().getName())) {
      // this one is skipped
      return;
    }

    if (registeredLoaders.containsKey(cl)) {
      return;
    }

    // Marked before initialization, so a loader whose initialization throws is not retried, and a
    // nested call for the same loader during initializeClassLoader returns at once.
    registeredLoaders.put(cl, Boolean.TRUE);

    if (logger.isTraceEnabled()) {
      logger.trace("Registering ClassLoader " + Platform.identityString(cl));
    }

    // Used only for logging, to show the class path of loaders that expose one.
    if (cl instanceof URLClassLoader) {
      URLClassLoader urlcl = (URLClassLoader) cl;
      URL[] urls = urlcl.getURLs();

      logger.debug("URLClassLoader " + Platform.identityString(cl)
          + " has following class path: " + Arrays.toString(urls));
    }

    // Errors from module initialization are logged and swallowed so that class loading continues.
    try {
      moduleLoader.initializeClassLoader(cl);
    } catch (Exception e) {
      logger.error("Error registering ClassLoader " + Platform.identityString(cl), e);
    }
  }

}
