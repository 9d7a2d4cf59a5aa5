package com.talnolio.xrebel;

import java.lang.reflect.Method;

/**
 * Contract for turning a ProxyTarget and a reflected Method into a String.
 */
public interface MethodNameFormatter {
  public String formatMethod(ProxyTarget target, Method method);
}
