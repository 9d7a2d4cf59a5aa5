/*
 * View query accessors; the design and view names label recorded view calls.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

import java.util.Map;

public interface XrCouchbaseViewQuery
{

  Map __xr__getParams();

  String __xr__getViewType();

  String getView();

  String getDesign();

  boolean isDevelopment();

}
