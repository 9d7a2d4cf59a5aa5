/*
 * Handles a named method call on thiz and runs the underlying call through an Invoker.
 */
package com.talnolio.xrebel.helper;

public interface XRInvocationHandler {

  Object invoke(Object thiz, String method, Invoker invoker, Object[] args);

}
