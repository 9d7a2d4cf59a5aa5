/*
 * Builds predicates over a method's name joined to its descriptor. prefix tests the start of that
 * text, matches tests equality, and anyOf2 accepts when any given matcher does. Each toString
 * gives a readable form such as "get(*".
 */
package com.talnolio.xrebel;

import java.util.Arrays;

/**
 * Matches a method by its name and descriptor.
 */
public interface NameMatcher {
  public boolean matches(String name, String desc);

  public static class NameMatchers {

    public static NameMatcher prefix(final String prefix) {
      return new NameMatcher() {
        public boolean matches(String name, String desc) {
          // The prefix can run into the descriptor: "get(J" accepts
          // get(JLjava/util/concurrent/TimeUnit;)... while "get" also accepts getNow.
          return (name + desc).startsWith(prefix);
        }

        public String toString() {
          return prefix + "*";
        }
      };
    }

    public static NameMatcher matches(String name, String desc) {
      return new NameMatcher() {

        // Joined once when the matcher is built; later checks only compare the joined text.
        private String nameAndDesc = name + desc;

        public boolean matches(String name, String desc) {
          return nameAndDesc.equals(name + desc);
        }

        public String toString() {
          return nameAndDesc;
        }
      };
    }

    public static NameMatcher anyOf2(final NameMatcher... matchers) {
      return new NameMatcher() {
        public boolean matches(String name, String desc) {
          // Stops at the first match; an empty array never matches.
          for (NameMatcher m : matchers) {
            if (m.matches(name, desc)) return true;
          }
          return false;
        }

        public String toString() {
          return "anyOf(" + Arrays.toString(matchers) + ")";
        }
      };
    }

  }

}
