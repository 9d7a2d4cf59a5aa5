/*
 * Lets the JDBC query pipeline hand Simba Couchbase driver queries to the Couchbase collector.
 * accepts checks the connection's package and then the class of its private query executor.
 * reportQuery records each query as simbaquery, with the first parsed table name as the target.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.reflect.FieldUtils;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.io.couchbase.CouchbaseCollector;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.List;
import java.util.concurrent.Future;

@Singleton
public class SimbaJdbcQueryHandler implements JdbcQueryHandler {
  private static final Logger log = LoggerFactory.getLogger("Couchbase");
  private final CouchbaseCollector collector;

  @Inject
  public SimbaJdbcQueryHandler(CouchbaseCollector collector) {
    this.collector = collector;
  }

  @Override
  public boolean accepts(Object connection) {
    String driverName = connection.getClass().getPackage().getName();

    // The package-name test is cheap and runs first, so reflection runs only on Simba connections.
    if (!driverName.startsWith("com.simba.jdbc")) {
      return false;
    }

    try {
      // The true flag forces access to the private field, and only a native Couchbase executor
      // qualifies, so other Simba connections are declined.
      Object queryExecutor = FieldUtils.readField(connection, "m_queryExecutor", true);

      if (!queryExecutor.getClass().getSimpleName().equals("CBNativeQueryExecutor")) {
        return false;
      }
    } catch (IllegalAccessException e) {
      log.error("Failed to detect simba driver", e);

      return false;
    }

    return true;
  }

  @Override
  public void reportQuery(IOQueryData.QueryType type, String queryString, Future<SqlParsingResult> queryParsingFuture, TimeMeasurement timeMeasurement, SqlDBIOQuery.ProcessingInfo processingInfo, Exception exception) {
    // Recorded with operation "query" and the query text as the sole argument.
    // CouchbaseQueryDataFactory passes these to the generic form, since simbaquery has no branch
    // there.
    collector.addGeneralQuery(
            CouchbaseQueryType.simbaquery,
            new CouchbaseIOQuery.CouchbaseCallInfo(extractTableName(queryParsingFuture), "query", new Object[]{queryString}),
            timeMeasurement,
            processingInfo.getNumRowsProcessed(),
            exception
    );
  }

  private String extractTableName(Future<SqlParsingResult> queryParsingFuture) {
    try {
      // Blocks until parsing finishes, with no time limit.
      List<String> tables = queryParsingFuture.get().getTableNames();

      if (tables != null && tables.size() > 0) {
        return tables.get(0);
      }
    } catch (Exception e) {
      log.error("Failed to get table names", e);
    }

    // A null or empty table list and any parsing failure all give this placeholder.
    return "[Unknown]";
  }
}
