package com.talnolio.xrebel;

import java.util.List;

/**
 * Common shape of a recorded Couchbase call: QueryInfo's formatted statement is describe() and its
 * raw statement is getDetail().
 */
public interface CouchbaseOperation extends QueryInfo {

  String describe();

  String getDetail();

  List<String> getItems();

  @Override
  default String getFormattedStatement() {
    return describe();
  }

  @Override
  default String getStatement() {
    return getDetail();
  }

}
