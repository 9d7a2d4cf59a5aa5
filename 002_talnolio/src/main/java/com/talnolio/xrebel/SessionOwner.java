/*
 * Object filter that rejects Class objects, class loaders, sessions, servlet contexts and thread
 * groups outright, then rejects any object whose runtime class name matches the injected
 * ClassNameFilter; everything else matches. A null object throws NullPointerException at getClass.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

public final class SessionOwner implements ObjectFilter {
  private final ClassNameFilter nameFilter;

  public SessionOwner(ClassNameFilter nameFilter) {
    this.nameFilter = nameFilter;
  }

  @Override
  public boolean matches(final Object object) {
    if (object.getClass() == Class.class || object instanceof ClassLoader ||
        object instanceof XrHttpSession || object instanceof XrServletContext ||
        object instanceof ThreadGroup) {
      return false;
    }

    String className = object.getClass().getName();
    if (isExcludedName(className)) {
      return false;
    }

    return true;
  }

  public boolean isExcludedName(String className) {
    return this.nameFilter.matches(className);
  }
}
