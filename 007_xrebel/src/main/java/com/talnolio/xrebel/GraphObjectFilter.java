/*
 * Decides which objects are kept. test rejects Class objects, class loaders, sessions, servlet
 * contexts and thread groups outright, then rejects any object whose class name the wrapped
 * NameFilter matches. isFilteredClassName exposes the name check alone for callers that only hold
 * a class name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.filters.NameFilter;

public final class GraphObjectFilter implements ObjectPredicate {

  private final NameFilter classFilter;

  public GraphObjectFilter(NameFilter classFilter) {
    this.classFilter = classFilter;
  }

  @Override
  public boolean test(Object object) {
    // object must be non-null, because getClass() is called on it first.
    if (object.getClass() == Class.class || object instanceof ClassLoader ||
        object instanceof XrHttpSession || object instanceof XrServletContext || object instanceof ThreadGroup) {
      return false;
    }
    if (isFilteredClassName(object.getClass().getName())) {
      return false;
    }
    return true;
  }

  public boolean isFilteredClassName(String className) {
    return classFilter.matches(className);
  }

}
