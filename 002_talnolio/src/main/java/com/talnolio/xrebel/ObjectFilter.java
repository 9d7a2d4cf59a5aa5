/*
 * Object predicate; ACCEPT_ALL returns true for every argument, null included.
 */
package com.talnolio.xrebel;

public interface ObjectFilter {

  ObjectFilter ACCEPT_ALL = new ObjectFilter() { @Override public boolean matches(Object n) { return true; }};

  boolean matches(Object node);
}
