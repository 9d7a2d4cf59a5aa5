/*
 * Adds a reflected Method to the type, proxy and arguments kept by TypeInvocation.
 */
package com.talnolio.xrebel;

import java.lang.reflect.Method;

public class StaticMethodInvocation extends TypeInvocation {

  private final Method method;

  StaticMethodInvocation(Class<?> type, InvocationProxy proxy, Object[] arguments, Method method) {
    super(type, proxy, arguments);
    this.method = method;
  }
}
