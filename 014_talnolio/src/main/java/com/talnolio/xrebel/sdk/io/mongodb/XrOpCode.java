package com.talnolio.xrebel.sdk.io.mongodb;

/**
 * Operation codes of the MongoDB wire protocol as carried by the driver 2 messages; from() maps
 * the driver's numeric code to its constant.
 */
public enum XrOpCode {
  OP_REPLY(1),
  OP_MSG(1000),
  OP_UPDATE(2001),
  OP_INSERT(2002),
  OP_QUERY(2004),
  OP_GET_MORE(2005),
  OP_DELETE(2006),
  OP_KILL_CURSORS(2007);

  private final int value;

  XrOpCode(int value) {
    this.value = value;
  }

  /**
   * A linear scan over eight constants. An unknown code throws instead of returning null.
   */
  public static XrOpCode from(int value) {
    for (XrOpCode code : values()) {
      if (code.value == value) {
        return code;
      }
    }
    throw new IllegalArgumentException("Unknown MongoDB op code " + value);
  }
}
