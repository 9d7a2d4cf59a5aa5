/*
 * Exposes the numeric id of a server-side cursor.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

public interface XrServerCursor {
  long getId();
}
