/*
 * Calls getSession(boolean) on a request by reflection. The public Method is looked up once per
 * concrete request class and cached in a synchronized map with weak class keys.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ServletRequestReflector {
  
  private static Map<Class<?>, Method> methodCache =  Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

  public static XrHttpSession getSession(XrHttpServletRequest request, boolean flag) {
    try {
      Method getSessionMethod = lookupMethod(request.getClass(), methodCache, "getSession", new Class[] {Boolean.TYPE});
      return (XrHttpSession) getSessionMethod.invoke(request, flag);
    }
    catch (Exception e) {
      // Any failure becomes an IllegalArgumentException with the original as its cause. This
      // covers a missing method, an access error, a bad cast, or an exception thrown by getSession
      // itself, which arrives wrapped in InvocationTargetException.
      throw new IllegalArgumentException(e);
    }
  }

  private static Method lookupMethod(Class<?> clazz, Map<Class<?>, Method> cache, String name, Class<?>[] types) throws SecurityException, NoSuchMethodException {
    // The cache key is the class alone, with name and parameter types ignored, so this map can
    // serve only one method. The check and the put are separate steps; a concurrent put just
    // stores the same lookup result again.
    if (!cache.containsKey(clazz)) {
      cache.put(clazz, clazz.getMethod(name, types));
    }
    return cache.get(clazz);
  }
  
}
