/*
 * Adds a reflected Method to the proxy, arguments and index kept by Invocation.
 */
package com.talnolio.xrebel;

import java.lang.reflect.Method;

public class MethodInvocation extends Invocation {

  private Method method;

  MethodInvocation(InvocationProxy proxy, Object[] arguments, int index, Method method) {
    super(proxy, arguments, index);
    this.method = method;
  }
  
}
