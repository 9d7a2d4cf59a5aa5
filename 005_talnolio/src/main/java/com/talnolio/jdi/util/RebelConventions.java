package com.talnolio.jdi.util;

/**
 * How the agent names what it generates into application classes: members whose names start
 * with "_jr$" or "__jr".
 */
public class RebelConventions {

  public static boolean isRebelMethodName(String name) {
    // Null never matches. For example, "__jrInit" and "_jr$x" match, but "_jrx" does not.
    return name != null && (name.startsWith("_jr$") || name.startsWith("__jr"));
  }
}
