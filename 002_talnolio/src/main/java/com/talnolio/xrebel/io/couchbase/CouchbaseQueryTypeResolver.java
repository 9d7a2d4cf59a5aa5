/*
 * Classifies a call from its operation name and first argument, and for "query" calls the
 * argument's type takes priority.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseViewQuery;

public class CouchbaseQueryTypeResolver {
  public static CouchbaseQueryType resolveQueryType(String operation, Object[] args) {
    if ("query".equals(operation) && args.length >= 1) {
      if (args[0] instanceof XrCouchbaseViewQuery) {
        return resolveViewQueryType((XrCouchbaseViewQuery)args[0]);
      } else if (args[0] instanceof XrCouchbaseSearchQuery) {
        return CouchbaseQueryType.fullTextSearch;
      }
    }

    // A "query" with no args, or whose first arg is neither a view nor a search query, counts as
    // N1QL, and unknown operation names fall to bucket.
    if ("query".equals(operation))
      return CouchbaseQueryType.n1ql;
    else if ("get".equals(operation))
      return CouchbaseQueryType.get;
    else if ("remove".equals(operation))
      return CouchbaseQueryType.remove;

    return CouchbaseQueryType.bucket;
  }

  private static CouchbaseQueryType resolveViewQueryType(XrCouchbaseViewQuery query) {
    // The match is exact and case-sensitive, so any other view type, null included, gives
    // mapreduce.
    return "Spatial".equals(query.__xr__getViewType()) ? CouchbaseQueryType.spatial : CouchbaseQueryType.mapreduce;
  }
}
