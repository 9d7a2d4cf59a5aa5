package com.talnolio.jrebel.idea.di.mirror;

import com.sun.jdi.ObjectReference;
import com.talnolio.jdi.JRObjectReference;

/**
 * The asynchronous side of a wrapped object reference.
 */
public class JrJbObjectReference<T extends JRObjectReference> extends JrJbMirror<T> {

  public JrJbObjectReference(T delegate) {
    super(delegate);
  }

  /** The object of the IDE's JDI behind the wrapper. */
  protected ObjectReference underlying() {
    // This reference is unwrapped, so calls through it skip the hiding of generated members and
    // threads.
    return delegate().underlying();
  }
}
