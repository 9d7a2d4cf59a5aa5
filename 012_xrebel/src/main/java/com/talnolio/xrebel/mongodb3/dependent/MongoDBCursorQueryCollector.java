/*
 * Stores query records by cursor id so a later getMore batch can find the query that opened the
 * cursor.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.talnolio.xrebel.sdk.collectors.Collector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MongoDBCursorQueryCollector implements Collector<MongoDB3QueryInfo> {

  private final Map<Long, MongoDB3QueryInfo> map = new HashMap<>();

  @Override
  public boolean add(MongoDB3QueryInfo elem) {
    // Records without a cursor id are rejected with false; a repeated id replaces the earlier
    // record.
    if (elem.cursorId != null) {
      this.map.put(elem.cursorId, elem);
      return true;
    } else {
      return false;
    }
  }

  public Collection<MongoDB3QueryInfo> getAll() {
    return this.map.values();
  }

  public MongoDB3QueryInfo getById(long id) {
    return map.get(id);
  }

  public int count() {
    return this.map.size();
  }
}
