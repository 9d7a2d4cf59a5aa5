/*
 * Captures a view query's type and view name along with its bucket, formatted as e.g. "T: v;
 * Bucket: b"; getStatement returns null, so no raw statement text exists.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

public class CouchbaseViewQueryInfo2 implements QueryInfo {

  private final String viewType;
  private final String bucketName;
  private final String view;

  public CouchbaseViewQueryInfo2(String bucketName, XrCouchbaseViewQuery query) {
    this.bucketName = bucketName;
    this.viewType = query.__xr__getViewType();
    this.view = query.getView();
  }

  @Override
  public String getFormattedStatement() {
    return String.format("%s: %s; Bucket: %s", viewType, view, bucketName);
  }

  @Override
  public String getStatement() {
    return null;
  }
}
