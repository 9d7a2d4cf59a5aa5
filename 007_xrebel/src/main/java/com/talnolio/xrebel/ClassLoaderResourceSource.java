/*
 * Answers whether a class file exists in one specific class loader. It turns the class name into a
 * resource path and looks it up through that loader's own find method, chosen by loader type. The
 * reflective handles are resolved once in the constructor, which fails with SecurityException or
 * NoSuchMethodException if the generic handle cannot be obtained. hasResource then turns any
 * lookup failure into a logged false.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.modules.ClassResourceSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderResourceSource implements ClassResourceSource  {
  private static final Logger logger = LoggerFactory.getLogger("ClassLoaders");

  private final ClassLoader classLoader;
  private final Method findResourceMethod;
  private final Method weblogicGetResourceMethod;

  public ClassLoaderResourceSource(ClassLoader classLoader) throws SecurityException, NoSuchMethodException {
    this.classLoader = classLoader;

    // This is the fallback for loaders that are neither URLClassLoader nor XrClassLoader; the
    // protected method is opened so it can be invoked reflectively on any loader.
    findResourceMethod = ClassLoader.class.getDeclaredMethod("findResource", String.class);
    findResourceMethod.setAccessible(true);
    weblogicGetResourceMethod = findWeblogicGetResource(classLoader);
  }

  private Method findWeblogicGetResource(ClassLoader classLoader) {
    try {
      // Only a loader whose runtime class has exactly this name gets the public getResource
      // handle; any other loader, or a failed method lookup, leaves the handle null.
      if (classLoader.getClass().getName().equals("com.oracle.classloader.weblogic.LaunchClassLoader")) {
        return classLoader.getClass().getMethod("getResource", String.class);
      } else {
        return null;
      }
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  @Override
  public boolean hasResource(String className) {
    String resourceName = toResourcePath(className);
    try {
      return findResource2(resourceName) != null;
    } catch (Exception e) {
      logger.error("Error while checking for class resource '" + className + "' in " + Platform.identityString(classLoader), e);
      return false;
    }
  }

  /**
   * For example, com.example.Foo becomes com/example/Foo.class.
   */
  private String toResourcePath(String className) {
    return className.replace('.', '/') + ".class";
  }

  public URL findResource2(String resourceName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    if (classLoader instanceof URLClassLoader) {
      return ((URLClassLoader) classLoader).findResource(resourceName);
    } else if (classLoader instanceof XrClassLoader) {
      return ((XrClassLoader) classLoader).__xr__findResourceLocally(resourceName);
    } else {
      // Special case for Weblogic's LaunchClassLoader
      if (weblogicGetResourceMethod != null) {
        return (URL)weblogicGetResourceMethod.invoke(classLoader, resourceName);
      } else {
        return (URL)findResourceMethod.invoke(classLoader, resourceName);
      }
    }
  }
}
