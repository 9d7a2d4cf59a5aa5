/*
 * Answers whether a reflected method takes variable arguments, choosing its strategy once in
 * create(). If reflection finds isVarArgs on Method, that method is called. Otherwise every method
 * is reported as not varargs. Private constructors keep the two nested subclasses as the only
 * implementations.
 */
package com.talnolio.xrebel;

import java.lang.reflect.Method;

abstract class VarArgsChecker {

  private VarArgsChecker() {
  }

  abstract boolean supportsVarArgs(Method m);

  private static final class VarArgsSupported extends VarArgsChecker {

    private VarArgsSupported() {
    }

    @Override
    boolean supportsVarArgs(Method m) {
      return m.isVarArgs();
    }

  }

  private static final class VarArgsUnsupported extends VarArgsChecker {

    private VarArgsUnsupported() {
    }

    @Override
    boolean supportsVarArgs(Method m) {
      return false;
    }

  }

  static VarArgsChecker create() {
    try {
      if (Method.class.getMethod("isVarArgs") != null) {
        return new VarArgsSupported();
      }
      else {
        return new VarArgsUnsupported();
      }
    }
    catch (NoSuchMethodException e) {
      return new VarArgsUnsupported();
    }
    catch (SecurityException e) {
      return new VarArgsUnsupported();
    }
  }

}
