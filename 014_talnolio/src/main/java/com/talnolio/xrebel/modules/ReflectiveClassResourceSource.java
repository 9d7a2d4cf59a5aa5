/*
 * Tells whether a given class loader itself holds a class file, by choosing a lookup that suits
 * the loader's type and running it with privileged access. The constructor prepares the reflective
 * methods once. hasResource converts the class name to a resource path and calls locateResource.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.security.PrivilegedActions;
import com.talnolio.xrebel.sdk.security.PrivilegedTypedExceptionAction;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.sdk.SecurityController;
import com.talnolio.xrebel.Platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ReflectiveClassResourceSource implements ClassResourceSource {

    private static final Logger log = LoggerFactory.getLogger("ClassLoaders");

    private final ClassLoader loader;
    private final Method findResourceMethod;
    private final Method weblogicResourceMethod;

    public ReflectiveClassResourceSource(ClassLoader loader) throws SecurityException, NoSuchMethodException {
        this.loader = loader;

        // The security manager is switched off only around setAccessible and the reflective
        // lookups, and the finally block restores it even if they throw.
        SecurityController.disableSecurityManager();
        try {
            // findResource is protected on ClassLoader, so it is reached reflectively and serves
            // as the fallback for loaders of no known type.
            this.findResourceMethod = ClassLoader.class.getDeclaredMethod("findResource", String.class);
            this.findResourceMethod.setAccessible(true);
            this.weblogicResourceMethod = findWeblogicResourceMethod(loader);
        } finally {
            SecurityController.enableSecurityManager();
        }
    }

    /**
     * Returns null for any other loader, or when the method cannot be obtained, which leaves the
     * findResource fallback in use.
     */
    private Method findWeblogicResourceMethod(ClassLoader loader) {
        try {
            // WebLogic's LaunchClassLoader is queried through getResource() instead of findResource()
            if (!loader.getClass().getName().equals("com.oracle.classloader.weblogic.LaunchClassLoader")) {
                return null;
            }
            return loader.getClass().getMethod("getResource", String.class);
        } catch (SecurityException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public boolean hasResource(final String className) {
        // Example: "a.b.C" becomes "a/b/C.class".
        final String r = toResourcePath(className);
        try {
            return PrivilegedActions.runWithCheckedException(new PrivilegedTypedExceptionAction<Boolean, Exception>() {
                @Override
                public Boolean run() throws Exception {
                    return ReflectiveClassResourceSource.this.locateResource(r) != null;
                }
            });
        } catch (Exception e) {
            // Any failure, including an exception from the reflective call, is logged and reported
            // as resource not present.
            log.error("Error while checking for class resource '" + className + "' in " + Platform.identityString(loader), e);
            return false;
        }
    }

    private String toResourcePath(String className) {
        return className.replace('.', '/') + ".class";
    }

    private URL locateResource(String resource) throws IllegalAccessException, InvocationTargetException {
        // The checks run in this order, so a URLClassLoader always uses its public findResource
        // even if it would also match a later branch.
        if (loader instanceof URLClassLoader) {
            return ((URLClassLoader) loader).findResource(resource);
        } else if (loader instanceof XrClassLoader) {
            return ((XrClassLoader) loader).__xr__findResourceLocally(resource);
        } else if (weblogicResourceMethod != null) {
            return (URL) weblogicResourceMethod.invoke(loader, resource);
        } else {
            return (URL) findResourceMethod.invoke(loader, resource);
        }
    }
}
