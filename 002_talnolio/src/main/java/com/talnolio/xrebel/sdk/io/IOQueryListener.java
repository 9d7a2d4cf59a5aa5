/*
 * Receives I/O queries through registerQuery and finishQuery, and ORM contexts through
 * registerOrm.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.collectors.OrmContext;

public interface IOQueryListener {
  void registerQuery(IOQuery query);

  void finishQuery(IOQuery query);

  void registerOrm(OrmContext orm);
}
