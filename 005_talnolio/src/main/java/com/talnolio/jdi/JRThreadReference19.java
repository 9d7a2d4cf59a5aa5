package com.talnolio.jdi;

/** A wrapped thread of a JDI 19 VM (virtual threads), handled as any wrapped thread. */
public interface JRThreadReference19 extends JRThreadReference {
}
