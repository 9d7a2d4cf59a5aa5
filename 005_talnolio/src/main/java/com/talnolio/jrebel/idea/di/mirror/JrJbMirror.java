package com.talnolio.jrebel.idea.di.mirror;

/**
 * The asynchronous side (as the IDE's own JDI offers it) of a wrapped JDI object.
 */
public class JrJbMirror<T> {

  /**
   * Set once, so a side object never switches to another wrapped object.
   */
  private final T delegate;

  public JrJbMirror(T delegate) {
    this.delegate = delegate;
  }

  /** The wrapped JDI object. */
  public T delegate() {
    return delegate;
  }
}
