/*
 * Immutable pairing of an entry point pattern string with the name it assigns to matches.
 */
package com.talnolio.xrebel.profilingconf;

public class EntryPointPattern {

  public final String pattern;

  public final EntryPointName entryPointName;

  EntryPointPattern(String pattern, EntryPointName entryPointName) {
    this.pattern = pattern;
    this.entryPointName = entryPointName;
  }
}
