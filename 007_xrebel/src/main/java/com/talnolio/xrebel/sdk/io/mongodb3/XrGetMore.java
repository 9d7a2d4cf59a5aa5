/*
 * An immutable pair of a cursor id and the number of results to return.
 */
package com.talnolio.xrebel.sdk.io.mongodb3;

public final class XrGetMore {

  public final long cursorId;
  public final int numberToReturn;

  public XrGetMore(long cursorId, int numberToReturn) {
    this.cursorId = cursorId;
    this.numberToReturn = numberToReturn;
  }
}
