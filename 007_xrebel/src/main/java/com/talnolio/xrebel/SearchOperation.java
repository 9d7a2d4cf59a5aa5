/*
 * A full-text search call. Index name and content are read once from the adapted query at
 * construction. describe gives, for example, "Full text search on index hotels in bucket travel".
 * getDetail returns the content, which is null when the query's content getter returned null.
 * getItems returns null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;

import java.util.List;

public class SearchOperation implements CouchbaseOperation {

  private final String indexName;

  private final String content;

  private final String bucket;

  public SearchOperation(String bucket, XrCouchbaseSearchQuery query) {
    this.bucket = bucket;
    this.content = query.__xr__getContent();
    this.indexName = query.__xr__getIndexName();
  }

  @Override
  public String describe() {
    return String.format("Full text search on index %s in bucket %s", indexName, bucket);
  }

  @Override
  public String getDetail() {
    return content;
  }

  @Override
  public List<String> getItems() {
    return null;
  }
}
