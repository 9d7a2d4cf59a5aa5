/*
 * Finds class files among the modules of the boot module layer, reaching the module API only
 * through reflection so the code still loads on runtimes without it. A nested holder runs its
 * setup once, building a map from each boot-layer package name to its module and caching the
 * reflective Module methods. Each lookup picks the module owning the class's package, falls back
 * to the module of this code, and reads the .class resource from it. When setup fails, both
 * ClassPath methods return null.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModuleResourceLoader implements ClassPath {

  /**
   * Expects a dotted class name; the helper converts it and appends ".class" itself.
   */
  @Override public InputStream openClassfile(String resourceName) throws NotFoundException {
    // Setup failed, so the lookup reports null instead of throwing NotFoundException.
    if(!BootModuleSupport.isJava9)
      return null;

    return BootModuleSupport.getResourceAsStream(resourceName);
  }

  @Override public URL find(String resourceName) {
    if(!BootModuleSupport.isJava9)
      return null;

    return BootModuleSupport.getResource(resourceName);
  }

  private static class BootModuleSupport {

    private static final Map<String, Object> packageNameToModule;
    private static final Method getResourceAsStreamMethod;
    private static final Method getNameMethod;
    /**
     * Module of this code itself, used for names whose package no boot-layer module owns.
     */
    private static final Object xrebelModule;
    @SuppressWarnings("UnusedDeclaration")
    private static boolean isJava9;

    static {
      // Values go into locals first and are copied to the final fields in finally, since each
      // static final field must be assigned exactly once on every path, the catch path included.
      Method _getResourceAsStreamMethod = null;
      Method _getNameMethod = null;
      Object _xrebelModule = null;
      final Map<String, Object> m = new HashMap<String, Object>();
      try {
        final Class<?> module = Class.forName("java.lang.Module");
        final Class<?> moduleLayer = Class.forName("java.lang.ModuleLayer");

        _getResourceAsStreamMethod = module.getDeclaredMethod("getResourceAsStream", String.class);
        _getNameMethod = module.getDeclaredMethod("getName");
        final Method getPackages = module.getDeclaredMethod("getPackages");
        final Method boot = moduleLayer.getDeclaredMethod("boot");
        final Method modules = moduleLayer.getDeclaredMethod("modules");
        final Method getModule = Class.class.getDeclaredMethod("getModule");

        _xrebelModule = getModule.invoke(BootModuleSupport.class);

        // ModuleLayer.boot() is static, hence the null receiver; every package of every boot
        // module is entered in the map.
        final Set<?> allModules = (Set) modules.invoke(boot.invoke(null));
        for(Object md:allModules) {
          Set<String> packages = (Set<String>)getPackages.invoke(md);
          for(String pkg : packages) {
            m.put(pkg, md);
          }
        }

        isJava9 = true;
      }
      catch(Throwable t) {
        isJava9 = false;
      }
      finally {
        packageNameToModule = Collections.unmodifiableMap(m);
        getResourceAsStreamMethod = _getResourceAsStreamMethod;
        getNameMethod = _getNameMethod;
        xrebelModule = _xrebelModule;
      }
    }

    static Object getModuleFromResourceName(final String classResourceName) {

      Object module = null;
      // The package is everything before the last slash in dotted form: "java/util/Map.class"
      // gives "java.util". A name without a slash skips the map and gets the fallback module.
      final int index = classResourceName.lastIndexOf('/');
      if(index > -1) {
        final String packageName = classResourceName.substring(0, index).replace('/', '.');
        module = packageNameToModule.get(packageName);
      }

      if(module == null)
        module = xrebelModule;

      return module;
    }

    public static URL getResource(final String name) {

      // Existence is checked by opening and closing a stream before a jrt URL is built, e.g.
      // java.util.Map in java.base gives "jrt:/java.base/java/util/Map.class".
      final String classResName = name.replace(".", "/") + ".class";
      final Object m = getModuleFromResourceName(classResName);

      try {
        final InputStream in = (InputStream) getResourceAsStreamMethod.invoke(m, classResName);
        if (in == null)
          return null;
        in.close();
        return new URL("jrt:/" + getNameMethod.invoke(m) + "/" + classResName);
      } catch (Exception e) {
      }

      return null;
    }

    public static InputStream getResourceAsStream(final String resourceName) {

      final String classResName = resourceName.replace('.', '/') + ".class";
      final Object m = getModuleFromResourceName(classResName);

      try {
        // Reflection failures are swallowed and reported as null, the same as a missing resource.
        return (InputStream) getResourceAsStreamMethod.invoke(m, classResName);
      } catch (Exception e) {
      }

      return null;
    }
  }
}
