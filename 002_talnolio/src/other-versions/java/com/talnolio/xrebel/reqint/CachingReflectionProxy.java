/*
 * Invokes public methods on any object by name through reflection, caching each resolved Method
 * per runtime class in a static map shared by all instances. Every call overload funnels into one
 * method, which resolves through lookupMethod and wraps any invocation failure in
 * IllegalArgumentException.
 */
package com.talnolio.xrebel.reqint;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CachingReflectionProxy {

  /**
   * Shared by every proxy and guarded by synchronizing on the map itself; inner maps are keyed by
   * method name only, so the parameter types used at the first lookup of a name fix the Method
   * returned for it afterwards.
   */
  static Map<Class<?>, Map<String, Method>> methodCache = new HashMap<Class<?>, Map<String, Method>>();
  private Object target;

  public CachingReflectionProxy(Object target) {
    this.target = target;
  }

  public Object call(String method) {
    // Null parameter types make getMethod look for a no-argument method, and the varargs array
    // arrives empty.
    return call(method, null);
  }

  public Object call(String method, Class<?>[] parameterTypes, Object... args) {
    Method m = lookupMethod(method, parameterTypes);
    if (m == null) {
      throw new IllegalArgumentException("Method " + method + " not found for class " + target.getClass().getName());
    }
    try {
      return m.invoke(target, args);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Object call(Enum<?> method, Class<?>[] parameterTypes, Object... args) {
    return call(method.name(), parameterTypes, args);
  }

  public Object call(Enum<?> method) {
    return call(method.name(), null);
  }

  private Method lookupMethod(String method, Class<?>[] parameterTypes) {
    synchronized (methodCache) {
      Class<?> cls = target.getClass();
      if (!methodCache.containsKey(cls)) {
        methodCache.put(cls, new HashMap<String, Method>());
      }
      Map<String, Method> lookup = methodCache.get(cls);
      // initialization at first lookup
      if (!lookup.containsKey(method)) {
        try {
          // A failed lookup throws IllegalStateException and stores nothing, so a later call tries
          // again.
          lookup.put(method, cls.getMethod(method, parameterTypes));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
      return lookup.get(method);
    }
  }
}
