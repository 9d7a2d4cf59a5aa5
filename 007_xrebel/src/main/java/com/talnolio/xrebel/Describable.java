/*
 * Declares a plain description and a marked-up variant of the same text.
 */
package com.talnolio.xrebel;

public interface Describable {

  public String describe();

  public String describeMarked();

}
