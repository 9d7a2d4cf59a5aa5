/*
 * Kinds of MongoDB protocol operation a collector can be told about.
 */
package com.talnolio.xrebel.mongodb3.sdk;

public enum XrProtocolType {
  QUERY, INSERT, DELETE, UPDATE, GENERIC_WRITE, COMMAND, GET_MORE, KILL_CURSOR
}
