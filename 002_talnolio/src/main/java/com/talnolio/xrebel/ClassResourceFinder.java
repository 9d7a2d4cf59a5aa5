/*
 * Answers whether a class loader can locate a class file itself, converting a class name to a
 * resource path and choosing a lookup strategy from the loader's runtime type. The constructor
 * resolves both reflective lookups once, so later calls only dispatch. hasResource turns any
 * lookup failure into a logged false.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.modules.ClassResourceSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassResourceFinder implements ClassResourceSource {

  private static final Logger log = LoggerFactory.getLogger("ClassLoaders");

  private final ClassLoader loader;
  private final Method findResourceMethod;

  private final Method weblogicGetResource; // can be null

  public ClassResourceFinder(ClassLoader loader) throws SecurityException, NoSuchMethodException {
    this.loader = loader;
    this.findResourceMethod = ClassLoader.class.getDeclaredMethod(
        "findResource", String.class);
    // Needed because findResource is protected; this one accessible Method is reused by every
    // later lookup.
    this.findResourceMethod.setAccessible(true);

    this.weblogicGetResource = findWeblogicGetResource(loader);
  }
  
  private Method findWeblogicGetResource(ClassLoader loader) {
    try {
      // Exact name comparison, so subclasses of that loader get null here and fall through to the
      // generic findResource path.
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
    String pathToClassResource = toClassFilePath(className);
    try {
      URL foundUrl = findResource2(pathToClassResource);
      return (foundUrl != null);
    } catch (Exception e) {
      log.error("Error while checking for class resource '" + className + "' in " + Platform.identityString(loader), e);
      return false;
    }
  }

  private String toClassFilePath(String className) {
    // For example, com.a.Outer$Inner becomes com/a/Outer$Inner.class.
    return className.replace('.', '/') + ".class";
  }

  /**
   * The first matching branch decides even when it yields null: URLClassLoader's findResource,
   * then the XrClassLoader hook, then the reflected getResource, and last the reflected protected
   * findResource.
   */
  public URL findResource2(String path) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    if (loader instanceof URLClassLoader) {
      URLClassLoader urlClassLoader = (URLClassLoader) loader;

      return urlClassLoader.findResource(path);

    } else if (loader instanceof XrClassLoader) {

      return ((XrClassLoader) loader).__xr__findResourceLocally(path);

    } else if (weblogicGetResource != null) {

      return (URL) weblogicGetResource.invoke(loader, path);

    } else {

      return (URL) findResourceMethod.invoke(loader, path);

    }
  }
}
