/*
 * The kinds of MongoDB protocol operation that an XrMongoDBProtocol reports.
 */
package com.talnolio.xrebel.sdk.io.mongodb3;

public enum XrProtocolType {
  QUERY,
  INSERT,
  DELETE,
  UPDATE,
  GENERIC_WRITE,
  COMMAND,
  GET_MORE,
  KILL_CURSOR,
}
