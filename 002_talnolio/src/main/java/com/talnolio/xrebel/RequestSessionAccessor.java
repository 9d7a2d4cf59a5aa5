/*
 * Calls getSession(boolean) reflectively on a request, looking the public method up once per
 * concrete request class and caching it in a synchronized map keyed weakly by class. Any failure,
 * in lookup, invocation or the cast, is rethrown wrapped in IllegalArgumentException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestSessionAccessor {
  private static Map<Class<?>, Method> methodCache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

  public static XrHttpSession getSession(XrHttpServletRequest request, boolean create) {
    try {
      return (XrHttpSession) findMethod(request.getClass(), methodCache, "getSession", new Class[] { boolean.class }).invoke(request, create);
    } catch (Exception ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  private static Method findMethod(Class<?> clazz, Map<Class<?>, Method> cache, String methodname, Class<?>[] arguments) throws SecurityException, NoSuchMethodException {
    if (!cache.containsKey(clazz)) {
      cache.put(clazz, clazz.getMethod(methodname, arguments));
    }
    return cache.get(clazz);
  }
}
