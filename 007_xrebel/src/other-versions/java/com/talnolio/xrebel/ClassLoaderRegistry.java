/*
 * Tracks which class loaders have been seen and initializes each unseen one through the
 * ModuleLoader. Loaders are keys of a synchronized WeakHashMap, so an entry disappears once its
 * loader is garbage collected and the registry does not keep loaders reachable. A URLClassLoader
 * also has its class path logged at debug level. Initialization errors are logged and swallowed,
 * so one loader's failure does not stop the class load that triggered it.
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

    private static final Logger log = LoggerFactory.getLogger("ClassLoaders");

    private final ModuleLoader moduleLoader;
    /**
     * The Boolean value only marks presence; containsKey is the only check made against the map.
     */
    private final Map<ClassLoader, Boolean> registeredLoaders = Collections
            .synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

    public ClassLoaderRegistry(ModuleLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
    }

    /**
     * Returns early for the excluded Spring loader type and for loaders already recorded.
     * Otherwise the loader is recorded before being initialized, so a failed initialization is not
     * retried on later calls for the same loader.
     */
    public void register(ClassLoader classLoader) {
        // Spring's context-overriding class loader is skipped
        if ("org.springframework.context.support.ContextTypeMatchClassLoader$ContextOverridingClassLoader".equals(classLoader.getClass().getName())) {
            return;
        }
        if (registeredLoaders.containsKey(classLoader)) {
            // already registered
            return;
        }
        registeredLoaders.put(classLoader, true);

        log.trace("Registering ClassLoader "
                + Platform.identityString(classLoader));

        if (classLoader instanceof URLClassLoader) {
            URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
            URL[] urls = urlClassLoader.getURLs();
            log.debug("URLClassLoader " + Platform.identityString(classLoader)
                    + " has following class path: " + Arrays.toString(urls));
        }

        try {
            // Any Exception is caught and logged; Errors still propagate to the caller.
            moduleLoader.initializeClassLoader(classLoader);
        } catch (Exception e) {
            log.error("Error registering ClassLoader "
                    + Platform.identityString(classLoader), e);
        }
    }
}
