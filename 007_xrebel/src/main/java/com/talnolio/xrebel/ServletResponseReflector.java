/*
 * Calls the public no-argument getOutputStream() on a response by reflection. The Method is cached
 * per response class in a synchronized, weakly keyed map, and the result is cast to OutputStream.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ServletResponseReflector {

  private static Map<Class<?>, Method> methodCache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());
  
  public static OutputStream getOutputStream(XrHttpServletResponse response) {
    try {
      Method getOutputStreamMethod = lookupMethod(response.getClass(), methodCache, "getOutputStream");
      return (OutputStream) getOutputStreamMethod.invoke(response);
    }
    catch (Exception e) {
      // Lookup and access errors, a failing getOutputStream call and a failed cast are all
      // rethrown as IllegalArgumentException with the cause kept.
      throw new IllegalArgumentException(e);
    }
  }
  
  private static Method lookupMethod(Class<?> clazz, Map<Class<?>, Method> cache, String name) throws NoSuchMethodException, SecurityException {
    // Keyed by class only, so this cache suits a single method name.
    if (!cache.containsKey(clazz)) {
      cache.put(clazz, clazz.getMethod(name));
    }
    return cache.get(clazz);
  }
  
}
