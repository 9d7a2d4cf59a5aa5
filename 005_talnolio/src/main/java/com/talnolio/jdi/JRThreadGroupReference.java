package com.talnolio.jdi;

import com.sun.jdi.ThreadGroupReference;

/** A wrapped thread group. */
public interface JRThreadGroupReference extends JRObjectReference, ThreadGroupReference {
}
