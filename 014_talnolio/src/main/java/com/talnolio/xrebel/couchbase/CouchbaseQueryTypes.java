/*
 * Chooses the CouchbaseQueryType for an intercepted call from its method name and, for query
 * calls, from its first argument.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

public class CouchbaseQueryTypes {

  public static CouchbaseQueryType resolveType(String methodName, Object[] args) {
    // args must be non-null, because its length is read whenever the method is query.
    if ("query".equals(methodName) && args.length >= 1) {
      if (args[0] instanceof XrCouchbaseViewQuery) {
        XrCouchbaseViewQuery viewQuery = (XrCouchbaseViewQuery) args[0];
        return viewQueryType(viewQuery);
      } else if (args[0] instanceof XrCouchbaseSearchQuery) {
        return CouchbaseQueryType.fullTextSearch;
      }
    }

    // A query call with no arguments, or with another first argument, counts as n1ql. Any name
    // other than query, get or remove falls through to bucket.
    if ("query".equals(methodName)) {
      return CouchbaseQueryType.n1ql;
    } else if ("get".equals(methodName)) {
      return CouchbaseQueryType.get;
    } else if ("remove".equals(methodName)) {
      return CouchbaseQueryType.remove;
    }

    return CouchbaseQueryType.bucket;
  }

  private static CouchbaseQueryType viewQueryType(XrCouchbaseViewQuery viewQuery) {
    // Only the exact string Spatial gives spatial; any other view type, null included, gives
    // mapreduce.
    if ("Spatial".equals(viewQuery.__xr__getViewType())) {
      return CouchbaseQueryType.spatial;
    }

    return CouchbaseQueryType.mapreduce;
  }

}
