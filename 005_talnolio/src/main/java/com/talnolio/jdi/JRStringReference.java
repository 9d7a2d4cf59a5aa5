package com.talnolio.jdi;

import com.sun.jdi.StringReference;

/** A wrapped string reference. */
public interface JRStringReference extends JRObjectReference, StringReference {
}
