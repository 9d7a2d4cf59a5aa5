/*
 * Classifies an intercepted client call by its method name and first argument, and the result
 * decides which operation CouchbaseQueryInfoFactory builds.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

public class CouchbaseQueryTypes {

  public static CouchbaseQueryType queryTypeOf(String methodName, Object[] arguments) {
    // A query call with a view or search object takes that type, any other query call, even one
    // with no arguments, is N1QL, and unrecognized method names fall back to bucket.
    if ("query".equals(methodName) && arguments.length >= 1) {
      if (arguments[0] instanceof XrCouchbaseViewQuery) {
        return viewQueryTypeOf((XrCouchbaseViewQuery) arguments[0]);
      }
      if (arguments[0] instanceof XrCouchbaseSearchQuery) {
        return CouchbaseQueryType.fullTextSearch;
      }
    }
    if ("query".equals(methodName)) return CouchbaseQueryType.n1ql;
    if ("get".equals(methodName)) return CouchbaseQueryType.get;
    if ("remove".equals(methodName)) return CouchbaseQueryType.remove;
    return CouchbaseQueryType.bucket;
  }
  
  private static CouchbaseQueryType viewQueryTypeOf(XrCouchbaseViewQuery query) {
    return "Spatial".equals(query.__xr__getViewType()) ? CouchbaseQueryType.spatial : CouchbaseQueryType.mapreduce;
  }
  
}
