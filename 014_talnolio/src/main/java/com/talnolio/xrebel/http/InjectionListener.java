/*
 * Callback interface whose single method receives the new enabled flag after a change.
 */
package com.talnolio.xrebel.http;

public interface InjectionListener {
  void onChange(boolean enabled);
}
