/*
 * A view query call, described by the view type injected into the query class, the view name and
 * the bucket, as in "<type>: byName; Bucket: travel". getDetail and getItems both return null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

import java.util.List;

public class ViewOperation implements CouchbaseOperation {

  private final String viewType;

  private final String view;

  private final String bucket;

  public ViewOperation(String bucket, XrCouchbaseViewQuery query) {
    this.bucket = bucket;
    this.viewType = query.__xr__getViewType();
    this.view = query.getView();
  }

  @Override
  public String describe() {
    return String.format("%s: %s; Bucket: %s", viewType, view, bucket);
  }

  @Override
  public String getDetail() {
    return null;
  }

  @Override
  public List<String> getItems() {
    return null;
  }


}
