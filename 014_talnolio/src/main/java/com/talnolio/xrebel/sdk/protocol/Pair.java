package com.talnolio.xrebel.sdk.protocol;

/**
 * A name and its value, such as a header, a property or a parameter. Either may be null.
 */
public class Pair {

  public final String name;
  public final String value;

  /**
   * Used only for deserialization; both fields start as null and are populated afterwards.
   */
  private Pair() {
    // Final fields must be assigned in every constructor, hence the explicit nulls.
    this.name = null;
    this.value = null;
  }

  public Pair(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
