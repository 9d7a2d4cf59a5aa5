/*
 * Picks the IoQueryDetails implementation for a recorded call from its query type. N1QL gets no
 * source. Simbaquery and bucket have no branch of their own, so they fall to the generic form with
 * source, operation and args.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.GenericCouchbaseQuery;
import com.talnolio.xrebel.GetCouchbaseQuery;
import com.talnolio.xrebel.IoQueryDetails;
import com.talnolio.xrebel.N1qlCouchbaseQuery;
import com.talnolio.xrebel.RemoveCouchbaseQuery;
import com.talnolio.xrebel.SearchCouchbaseQuery;
import com.talnolio.xrebel.ViewCouchbaseQuery;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseViewQuery;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

public class CouchbaseQueryDataFactory {
  public static IoQueryDetails createQueryData(CouchbaseQueryType queryType, String source, String operation, Object[] args, SqlParsingService sqlParser) {
    if (queryType == CouchbaseQueryType.mapreduce || queryType == CouchbaseQueryType.spatial) {
      // args[0] must be present and of the cast type. CouchbaseQueryTypeResolver picks these types
      // only after checking that, but a type set elsewhere would throw here.
      return new ViewCouchbaseQuery(source, (XrCouchbaseViewQuery) args[0]);
    } else if (queryType == CouchbaseQueryType.fullTextSearch) {
      return new SearchCouchbaseQuery(source, (XrCouchbaseSearchQuery) args[0]);
    } else if (queryType == CouchbaseQueryType.n1ql) {
      return new N1qlCouchbaseQuery(args, sqlParser);
    } else if (queryType == CouchbaseQueryType.get) {
      return new GetCouchbaseQuery(source, args);
    } else if (queryType == CouchbaseQueryType.remove) {
      return new RemoveCouchbaseQuery(source, args);
    } else {
      return new GenericCouchbaseQuery(source, operation, args);
    }
  }
}
