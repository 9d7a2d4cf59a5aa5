package com.talnolio.xrebel.sdk.util;

/**
 * Reference with indication of whether referenced value is initialized.
 */
public interface Ref<T> {
  /**
   * The result may not be meaningful unless isInitialized returns true.
   */
  public T get();

  /**
   * Return whether this object's value is initialized.
   */
  public boolean isInitialized();
}
