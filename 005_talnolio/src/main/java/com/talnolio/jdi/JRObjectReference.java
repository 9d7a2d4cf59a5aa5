package com.talnolio.jdi;

import com.sun.jdi.ObjectReference;

/** A wrapped object reference. */
public interface JRObjectReference extends ObjectReference {
  /**
   * The object behind the wrapper. Calls made on it bypass the hiding of generated members and
   * threads.
   */
  ObjectReference underlying();

  JRVirtualMachine jrVirtualMachine();
}
