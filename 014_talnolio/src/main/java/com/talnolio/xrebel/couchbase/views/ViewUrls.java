/*
 * Builds the relative Couchbase web console link for a view query, filling the design document
 * from info.label, the bucket from info.target and the view from info.detail, with isSpatial 1
 * only for spatial queries.
 */
package com.talnolio.xrebel.couchbase.views;

import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;

public class ViewUrls {

  public static String buildViewUrl(CouchbaseQueryType type, CouchbaseIOQuery.CouchbaseCallInfo info) {
    return String.format("/ui/index.html#/views/_design/%s?" +
      "viewsBucket=%s&viewId=%s&isSpatial=%s&" +
      "pageNumber=0&viewsParams={\"limit\":50,\"connection_timeout\":60000,\"inclusive_end\":true,\"reduce\":\"\"}",
      info.label, info.target, info.detail,
      type.equals(CouchbaseQueryType.spatial) ? "1" : "0");
  }
}
