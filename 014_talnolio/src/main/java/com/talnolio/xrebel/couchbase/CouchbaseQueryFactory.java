/*
 * Maps a Couchbase operation type to the QueryInfo object that records it, choosing by enum value
 * and passing on the call's source, method name and arguments.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;
import com.talnolio.xrebel.CouchbaseOperationInfo;
import com.talnolio.xrebel.CouchbaseN1qlInfo;
import com.talnolio.xrebel.CouchbaseQueryInfo;
import com.talnolio.xrebel.QueryInfo;
import com.talnolio.xrebel.RemoveOperation;
import com.talnolio.xrebel.SearchOperation;
import com.talnolio.xrebel.ViewOperation;
import com.talnolio.xrebel.sql.parsing.TableNamesParserFacade;
import com.talnolio.xrebel.sql.parsing.QueryDescriber;

public class CouchbaseQueryFactory {
  public static QueryInfo createQuery(CouchbaseQueryType typeEnum, String source,
      String queryMethod, Object[] args, TableNamesParserFacade tableNamesParserFacade,
      QueryDescriber sqlStatementParser) {
    // View and search types expect their query object in args[0], so an empty or mismatched args
    // array throws. Only n1ql uses the two parsers, and it does not receive source.
    if (typeEnum == CouchbaseQueryType.mapreduce || typeEnum == CouchbaseQueryType.spatial) {
      return new ViewOperation(source, (XrCouchbaseViewQuery) args[0]);
    } else if (typeEnum == CouchbaseQueryType.fullTextSearch) {
      return new SearchOperation(source, (XrCouchbaseSearchQuery) args[0]);
    } else if (typeEnum == CouchbaseQueryType.n1ql) {
      return new CouchbaseQueryInfo(args, tableNamesParserFacade, sqlStatementParser);
    } else if (typeEnum == CouchbaseQueryType.get) {
      return new CouchbaseN1qlInfo(source, args);
    } else if (typeEnum == CouchbaseQueryType.remove) {
      return new RemoveOperation(source, args);
    } else {
      // Any other type, including a null typeEnum, falls through to the generic operation record.
      return new CouchbaseOperationInfo(source, queryMethod, args);
    }
  }
}
