/*
 * Runs a call on the given target with the given arguments and returns its result.
 */
package com.talnolio.xrebel.helper;

public interface Invoker {

  Object invoke(Object target, Object[] args);

}
