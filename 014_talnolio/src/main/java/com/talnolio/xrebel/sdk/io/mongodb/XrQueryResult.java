/*
 * Exposes a query result page: its server cursor and its result list.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.mongodb.ServerCursor;

import java.util.List;

public interface XrQueryResult<T> {
  ServerCursor getCursor();
  List<T> getResults();
}
