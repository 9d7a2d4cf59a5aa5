/*
 * Contract for handling a call by method name, given an Invoker and arguments.
 */
package com.talnolio.xrebel.sql.helper;

public interface XRInvocationHandler {

  Object invoke(Object o, String method, Invoker invoker, Object[] args);
}
