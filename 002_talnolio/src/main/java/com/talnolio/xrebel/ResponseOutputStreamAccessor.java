/*
 * Calls getOutputStream() reflectively on a response, looking the public method up once per
 * concrete response class and caching it in a synchronized map keyed weakly by class. Any failure,
 * in lookup, invocation or the cast, is rethrown wrapped in IllegalArgumentException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ResponseOutputStreamAccessor {
  private static Map<Class<?>, Method> methodCache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

  public static OutputStream getOutputStream(XrHttpServletResponse response) {
    try {
      return (OutputStream) findMethod(response.getClass(), methodCache, "getOutputStream").invoke(response);
    } catch (Exception ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  private static Method findMethod(Class<?> clazz, Map<Class<?>, Method> cache, String methodname) throws NoSuchMethodException, SecurityException {
    if (!cache.containsKey(clazz)) {
      cache.put(clazz, clazz.getMethod(methodname));
    }
    return cache.get(clazz);
  }
}
