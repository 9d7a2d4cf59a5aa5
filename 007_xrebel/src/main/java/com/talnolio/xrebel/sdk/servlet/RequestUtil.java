/*
 * Calls getSession(boolean) on a request by reflection and casts the result to XrHttpSession,
 * caching the public Method per concrete request class. Any failure is rethrown as
 * IllegalArgumentException, including a missing method or a failed cast.
 */
package com.talnolio.xrebel.sdk.servlet;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestUtil {

  private static Map<Class<?>, Method> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

  public static XrHttpSession getSession(XrHttpServletRequest request, boolean create) {
    try {
      return (XrHttpSession) getMethod(request.getClass(), cache, "getSession", new Class<?>[] { boolean.class }).invoke(request, create);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static Method getMethod(Class<?> clazz, Map<Class<?>, Method> cache, String name, Class<?>[] params) throws SecurityException, NoSuchMethodException {
    // The cache is keyed by class alone, so one map must only ever serve one method name and
    // signature.
    if (!cache.containsKey(clazz)) {
      cache.put(clazz, clazz.getMethod(name, params));
    }
    return cache.get(clazz);
  }

}
