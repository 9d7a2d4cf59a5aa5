/*
 * Callback interface that takes one value of type T and returns nothing.
 */
package com.talnolio.xrebel.util;

public interface Consumer<T> {
  void accept(T t);
}
