/*
 * Matchers test the class and method names joined with no separator, so exact and prefix patterns
 * must be written in that joined form; each kind's toString shows its pattern.
 */
package com.talnolio.xrebel;

import java.util.Arrays;

public interface StringMatcher {

  boolean matches(String className, String methodName);

  public class StringMatchers {
    public static StringMatcher exactMatch(final String className, final String methodName) {
      return new StringMatcher() {
        // Example: exactMatch("a.B", "run") stores "a.Brun", so it also matches ("a.Bru", "n").
        private String expected = className + methodName;

        @Override
        public boolean matches(String className, String methodName) {
          return expected.equals(className + methodName);
        }

        @Override
        public String toString() {
          return expected;
        }
    };
  }

  public static StringMatcher prefixMatch(final String prefix) {
      return new StringMatcher() {
        @Override
        public boolean matches(String className, String methodName) {
          // Example: prefixMatch("a.B") matches ("a.Bar", "x") as well as ("a.B", "run").
          return (className + methodName).startsWith(prefix);
        }

        @Override
        public String toString() {
          return prefix + "*";
        }
      };
    }

    /**
     * Checks the matchers in order and stops at the first hit; with no matchers it returns false.
     */
    public static StringMatcher anyOf(final StringMatcher... matchers) {
      return new StringMatcher() {
        @Override
        public boolean matches(String className, String methodName) {
          for (StringMatcher matcher : matchers) {
            if (matcher.matches(className, methodName)) {
              return true;
            }
          }
          return false;
        }

        @Override
        public String toString() {
          return "anyOf(" + Arrays.toString(matchers) + ")";
        }
      };
    }
  }
}
