/*
 * Captures a full text search query's content and index name when constructed;
 * getFormattedStatement describes the index and bucket, while getStatement returns the raw query
 * content.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;

public class CouchbaseSearchQueryInfo implements QueryInfo {

  private final String bucketName;
  private final String content;
  private final String indexName;

  public CouchbaseSearchQueryInfo(String bucketName, XrCouchbaseSearchQuery query) {
    this.bucketName = bucketName;
    this.content = query.__xr__getContent();
    this.indexName = query.__xr__getIndexName();
  }

  @Override
  public String getFormattedStatement() {
    return String.format("Full text search on index %s in bucket %s", indexName, bucketName);
  }

  @Override
  public String getStatement() {
    return content;
  }
}
