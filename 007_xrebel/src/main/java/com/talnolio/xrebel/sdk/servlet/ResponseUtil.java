/*
 * Gets a response's output stream by reflectively calling its public no-argument
 * getOutputStream(), with the Method cached per concrete response class. Any failure is wrapped in
 * IllegalArgumentException.
 */
package com.talnolio.xrebel.sdk.servlet;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ResponseUtil {

  private static Map<Class<?>, Method> streams = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

  public static OutputStream getOutputStream(XrHttpServletResponse response) {
    try {
      return (OutputStream) getMethod(response.getClass(), streams, "getOutputStream").invoke(response);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static Method getMethod(Class<?> clazz, Map<Class<?>, Method> cache, String name) throws NoSuchMethodException, SecurityException {
    // The check and the put are two separate steps, so two threads may both look the method up.
    // Both would store the same Method.
    if (!cache.containsKey(clazz)) {
      cache.put(clazz, clazz.getMethod(name));
    }
    return cache.get(clazz);
  }

}
