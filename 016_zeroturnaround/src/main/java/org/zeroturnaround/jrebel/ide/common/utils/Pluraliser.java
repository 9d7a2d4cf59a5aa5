package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * English plurals for counted nouns in messages.
 */
public class Pluraliser {

  /** The noun as is for a count of one, else with "s" appended. */
  public static String pluralise(String noun, int count) {
    // Zero and negative counts take the plural too: 0 files.
    return count == 1 ? noun : noun + "s";
  }
}
