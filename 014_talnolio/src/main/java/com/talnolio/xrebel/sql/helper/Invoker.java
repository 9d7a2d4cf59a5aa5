/*
 * Callback that runs a call on a proxy with given arguments.
 */
package com.talnolio.xrebel.sql.helper;

public interface Invoker {
  Object invoke(Object proxy, Object[] args);
}
