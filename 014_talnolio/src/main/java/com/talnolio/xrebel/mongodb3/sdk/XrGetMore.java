/*
 * Immutable holder of a cursor id and a number-to-return count.
 */
package com.talnolio.xrebel.mongodb3.sdk;

public final class XrGetMore {

  public final long cursorId;
  public final int numberToReturn;

  public XrGetMore(long cursorId, int numberToReturn) {
    this.cursorId = cursorId;
    this.numberToReturn = numberToReturn;
  }
}
