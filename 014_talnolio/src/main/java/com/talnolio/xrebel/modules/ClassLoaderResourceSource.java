/*
 * Answers whether a given class loader can supply the .class file for a class name, by turning the
 * dotted name into a resource path and looking it up through the lookup that fits the loader's
 * type. The constructor prepares two reflective fallbacks once: the protected
 * ClassLoader.findResource, and a public getResource used only for one specific launch loader
 * class. hasResource runs the lookup directly or through Privileged.runThrowing when a security
 * manager is installed, and turns any failure into false.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.Privileged;
import com.talnolio.xrebel.ThrowingSupplier;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.sdk.SecurityController;
import com.talnolio.xrebel.Platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderResourceSource implements ClassResourceSource {

  private static final Logger logger = LoggerFactory.getLogger("ClassLoaders");

  private final ClassLoader loader;
  private final Method findResourceMethod;
  private final Method weblogicResourceMethod;

  public ClassLoaderResourceSource(ClassLoader loader) throws SecurityException, NoSuchMethodException {
    this.loader = loader;
    // The reflective lookups happen between the disable and enable calls; the finally block makes
    // the enable call run even when getDeclaredMethod throws NoSuchMethodException, which then
    // propagates to the caller.
    SecurityController.disableSecurityManager();
    try {
      // Accessing the protected findResource method reflectively
      findResourceMethod = ClassLoader.class.getDeclaredMethod("findResource", String.class);
      findResourceMethod.setAccessible(true);
      // findWeblogicResourceMethod catches its own exceptions and returns null, so it cannot make
      // construction fail.
      weblogicResourceMethod = findWeblogicResourceMethod(loader);
    } finally {
      SecurityController.enableSecurityManager();
    }
  }

  /*
     For the WebLogic LaunchClassLoader the public getResource method is used
     instead of findResource. Returns null for any other loader.
  */
  private Method findWeblogicResourceMethod(ClassLoader loader) {
    try {
      // Only an exact class-name match counts; subclasses of that loader class get null and use
      // findResource.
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
  public boolean hasResource(String className) {
    // For example "com.acme.Outer$Inner" becomes "com/acme/Outer$Inner.class"; only dots are
    // replaced.
    final String resourcePath = toResourcePath(className);
    try {
      if (System.getSecurityManager() == null) {
        return findResource2(resourcePath) != null;
      } else {
        // The lookup is wrapped in a supplier so it runs through Privileged.runThrowing when a
        // security manager is present; both branches return the same answer.
        return Privileged.runThrowing(new ThrowingSupplier<Boolean, Exception>() {
          @Override
          public Boolean get() throws Exception {
            return findResource2(resourcePath) != null;
          }
        });
      }
    } catch (Exception e) {
      // Any exception from either branch is logged with the loader's identity and reported as "not
      // found".
      logger.error("Error while checking for class resource '" + className + "' in " + Platform.identityString(loader), e);
      return false;
    }
  }

  private String toResourcePath(String className) {
    return className.replace('.', '/') + ".class";
  }

  private java.net.URL findResource2(String resourcePath) throws IllegalAccessException,
      InvocationTargetException {
    // Order matters: a loader that is both a URLClassLoader and an XrClassLoader takes the
    // URLClassLoader branch, and the reflective methods are used only for loaders that are
    // neither.
    if (loader instanceof URLClassLoader) {
      return ((URLClassLoader)loader).findResource(resourcePath);
    } else if (loader instanceof XrClassLoader) {
      return ((XrClassLoader)loader).__xr__findResourceLocally(resourcePath);
    } else {
      // The getResource method is non-null only for the one matched loader class, so it takes
      // precedence over the reflective findResource.
      if (weblogicResourceMethod != null) {
        return (URL)weblogicResourceMethod.invoke(loader, resourcePath);
      } else {
        return (URL)findResourceMethod.invoke(loader, resourcePath);
      }
    }
  }
}
