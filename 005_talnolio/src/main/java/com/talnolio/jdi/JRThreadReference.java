package com.talnolio.jdi;

import com.sun.jdi.ThreadReference;

/** A wrapped thread; its frames hide the agent's generated methods. */
public interface JRThreadReference extends JRObjectReference, ThreadReference {
  /** Forgets what was cached about the thread (it was resumed or suspended). */
  void threadStateMayHaveChanged();
}
