/*
 * Callback pair told when an IO query is registered and when it finishes.
 */
package com.talnolio.xrebel.sdk.io;

public interface IOQueryListener {
  void registerQuery(IOQuery query);
  void finishQuery(IOQuery query);
}
