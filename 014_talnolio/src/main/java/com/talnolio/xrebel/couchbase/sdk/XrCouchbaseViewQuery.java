/*
 * View query exposing design, view, development flag, view type and a raw parameter map; the
 * collector labels calls by design and view.
 */
package com.talnolio.xrebel.couchbase.sdk;

import java.util.Map;

public interface XrCouchbaseViewQuery {
  public String getDesign();

  public String getView();

  public boolean isDevelopment();
  
  public String __xr__getViewType();
  
  public Map __xr__getParams();
}
