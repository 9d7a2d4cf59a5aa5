/*
 * Builds the Couchbase web console link for a view: label fills the design document, target the
 * bucket and detail the view id. isSpatial is 1 only for spatial queries.
 */
package com.talnolio.xrebel.io.couchbase.views;

import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.io.couchbase.CouchbaseQueryType;

public class ViewNameResolver {
	public static String buildViewUrl(CouchbaseQueryType endpoint, CouchbaseIOQuery.CouchbaseCallInfo thisptr) {
		return String.format("/ui/index.html#/views/_design/%s?viewsBucket=%s&viewId=%s&isSpatial=%s&pageNumber=0&viewsParams={\"limit\":50,\"connection_timeout\":60000,\"inclusive_end\":true,\"reduce\":\"\"}",
				thisptr.label,
				thisptr.target,
				thisptr.detail,
				endpoint.equals(CouchbaseQueryType.spatial)
						? "1"
						: "0");
	}
}
