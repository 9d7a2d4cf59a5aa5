/*
 * Maps a classified query type to the CouchbaseOperation that describes it in the protocol. It
 * chooses the operation class by type and passes along the target, the method name, the raw
 * arguments and, for N1QL, the SQL parser.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.CouchbaseOperation;
import com.talnolio.xrebel.DocumentOperation;
import com.talnolio.xrebel.GetOperation;
import com.talnolio.xrebel.QueryOperation;
import com.talnolio.xrebel.RemoveOperation;
import com.talnolio.xrebel.SearchOperation;
import com.talnolio.xrebel.ViewOperation;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

public class CouchbaseQueryInfoFactory {

  public static CouchbaseOperation operationFor(CouchbaseQueryType queryType, String target, String operation, Object[] arguments, SqlParsingService sqlParser) {
    // View and search types cast arguments[0] without a check, so the caller must have classified
    // the query from that argument, as CouchbaseQueryTypes.queryTypeOf does.
    if (queryType == CouchbaseQueryType.mapreduce || queryType == CouchbaseQueryType.spatial) {
      return new ViewOperation(target, (XrCouchbaseViewQuery) arguments[0]);
    } else if (queryType == CouchbaseQueryType.fullTextSearch) {
      return new SearchOperation(target, (XrCouchbaseSearchQuery) arguments[0]);
    } else if (queryType == CouchbaseQueryType.n1ql) {
      return new QueryOperation(arguments, sqlParser);
    } else if (queryType == CouchbaseQueryType.get) {
      return new GetOperation(target, arguments);
    } else if (queryType == CouchbaseQueryType.remove) {
      return new RemoveOperation(target, arguments);
    } else { 
      // Any type not tested above, such as bucket or simbaquery, is described generically from its
      // target, method name and arguments.
      return new DocumentOperation(target, operation, arguments);
    }
  }
  
}
