/*
 * Small predicates over one visitor event argument. ANY accepts everything, EqualsPredicate tests
 * equality with a fixed non-null value, and NotPredicate inverts another predicate. For example,
 * not(of("visitJumpInsn")) accepts "visitInsn" and rejects "visitJumpInsn".
 */
package com.talnolio.xrebel;

/**
 * A predicate for visitor event arguments.
 */
interface ArgPredicate<T> {

  boolean matches(T arg);

  ArgPredicate<Object> ANY = new ArgPredicate<Object>() {
    public boolean matches(Object arg) {
      return true;
    }
  };

  static class EqualsPredicate implements ArgPredicate<Object> {
    private final Object expected;

    EqualsPredicate(Object expected) {
      assert expected != null;
      this.expected = expected;
    }

    public boolean matches(Object arg) {
      // Calls equals on the stored value, so a null argument yields false rather than failing.
      return expected.equals(arg);
    }

    static EqualsPredicate of(Object expected) {
      return new EqualsPredicate(expected);
    }
  }

  static class NotPredicate implements ArgPredicate<Object> {
    private final ArgPredicate<Object> inner;

    NotPredicate(ArgPredicate<Object> inner) {
      assert inner != null;
      this.inner = inner;
    }

    public boolean matches(Object arg) {
      return !inner.matches(arg);
    }

    static NotPredicate not(ArgPredicate<Object> inner) {
      return new NotPredicate(inner);
    }
  }

}
