/*
 * Calls a handler's own handleRequest reflectively without firing any request events, while
 * reporting the given root-method info through XrHttpHandler. The method is found once per handler
 * class and cached in a synchronized weak map. If no handleRequest exists, getMethod returns null
 * and invoke throws NullPointerException. Every exception from lookup or invocation goes to
 * Rethrower.
 */
package com.talnolio.xrebel.reqint.sdk.undertow;

import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class NoOtherRebelWrappingHandler implements XrHttpHandler {
  private final Object originalHandler;
  /**
   * Weak keys let a handler class be collected once nothing else references it.
   */
  private static Map<Class<?>, Method> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());
  private RootMethodInfo methodInfo;

  public NoOtherRebelWrappingHandler(Object originalHandler, RootMethodInfo methodInfo) {
    this.originalHandler = originalHandler;
    this.methodInfo = methodInfo;
  }

  public void handleRequest(Object undertowRequest) {
    // No instrumentation here!

    try {
      Class<?> c = originalHandler.getClass();
      getMethod(c).invoke(originalHandler, undertowRequest);
    } catch (Exception e) {
      Rethrower.rethrow(e);
    }
  }

  private Method getMethod(Class<?> handlerClass) {
    Method method = cache.get(handlerClass);
    if (method == null) {
      // Takes the first declared method named handleRequest, regardless of parameters, searching
      // the class and then its superclasses.
      for (Class<?> k = handlerClass; k != null; k = k.getSuperclass()) {
        for (Method each : k.getDeclaredMethods()) {
          if ("handleRequest".equals(each.getName())) {
            // Allows private or package-private declarations to be invoked.
            each.setAccessible(true);
            // Cached under the handler's own class even when found on a superclass, so later calls
            // skip the walk.
            cache.put(handlerClass, each);
            return each;
          }
        }
      }
    }
    return method;
  }

  @Override
  public RootMethodInfo getWrappedMethodInfo() {
    return methodInfo;
  }
}
