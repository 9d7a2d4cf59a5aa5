/*
 * Records queries made through a Simba JDBC driver backed by a native Couchbase executor as
 * Couchbase queries. accepts decides, per driver, whether this handler applies. handleQuery then
 * builds call info from the SQL text and the first parsed table name and passes it to
 * CouchbaseCollector under the simbaquery type.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.reflect.FieldUtils;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseCollector;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.List;
import java.util.concurrent.Future;

@Singleton
public class SimbaJdbcQueryHandler implements JdbcQueryHandler {

  private final static Logger logger = LoggerFactory.getLogger("Couchbase");
  
  private final CouchbaseCollector collector;
  
  @Inject
  public SimbaJdbcQueryHandler(CouchbaseCollector collector) {
    this.collector = collector;
  }

  @Override
  public boolean accepts(Object driver) {
    // The package check runs first, so the forced read of the private m_queryExecutor field is
    // only tried on Simba driver classes.
    if (!driver.getClass().getPackage().getName().startsWith("com.simba.jdbc")) return false;
    try {
      Object executor = FieldUtils.readField(driver, "m_queryExecutor", true);
      return executor.getClass().getSimpleName().equals("CBNativeQueryExecutor");
    } catch (IllegalAccessException e) {
      logger.error("Failed to detect simba driver", e);
      return false;
    }
  }

  @Override
  public void handleQuery(IOQueryData.QueryType queryType, String sql, Future<SqlParsingResult> selectInfo, TimeMeasurement time, SqlDBIOQuery.ProcessingInfo processingInfo, Exception e) {
    // The first parsed table becomes the call target, "query" the operation, and the SQL string
    // the single argument.
    CouchbaseIOQuery.CouchbaseCallInfo callInfo = new CouchbaseIOQuery.CouchbaseCallInfo(
      tableNameOf(selectInfo), 
      "query", 
      new Object[] { sql }
    );
    // The row count is taken at once from processingInfo, not through a deferred callable.
    collector.addGeneralQuery(CouchbaseQueryType.simbaquery, callInfo, time, processingInfo.getNumRowsProcessed(), e);
  }
  
  private String tableNameOf(Future<SqlParsingResult> selectInfo) {
    try {
      List<String> tables = selectInfo.get().getTableNames();
      // Blocks until parsing finishes; a null or empty table list, or a failed parse, yields
      // "[Unknown]".
      return tables != null && tables.size() > 0 ? tables.get(0) : "[Unknown]";
    } catch (Exception e) {
      logger.error("Failed to get table names", e);
    }
    return "[Unknown]";
  }

}
