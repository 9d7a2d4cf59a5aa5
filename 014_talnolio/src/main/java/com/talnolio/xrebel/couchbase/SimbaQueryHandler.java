/*
 * Claims JDBC statements from the Simba driver that run through its CBNativeQueryExecutor, and
 * records them with the Couchbase collector rather than as plain SQL. accepts checks the
 * statement's package and then reads a private executor field reflectively. handleQuery labels the
 * query with the first table name parsed from the SQL, takes the row count from ProcessingInfo,
 * and sends it as a simbaquery call, which CouchbaseIOQuery maps to the simba-jdbc system name.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.reflect.FieldUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseCollector;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.parsing.TableNamesParser;

import java.util.List;

@Singleton
public class SimbaQueryHandler implements JdbcQueryHandler {

  private static final Logger LOG = LoggerFactory.getLogger("Couchbase");
  private final CouchbaseCollector collector;
  private final TableNamesParser parser;

  @Inject
  public SimbaQueryHandler(CouchbaseCollector collector, TableNamesParser parser) {
    this.collector = collector;
    this.parser = parser;
  }

  @Override
  public boolean accepts(Object statement) {
    // The cheap package check runs first, so reflective field reads only touch Simba classes.
    if (!isFromSimbaPackage(statement))
      return false;

    try {
      // forceAccess true lets a private field be read. An access failure is logged and the
      // statement is rejected rather than the error being thrown.
      Object field = FieldUtils.readField(statement, "m_queryExecutor", true);
      // The executor is matched by simple class name, so other executors from the same driver are
      // not claimed.
      if (!field.getClass().getSimpleName().equals("CBNativeQueryExecutor")) {
        // for now only support CBNativeQueryExecutor.
        return false;
      }
    } catch (IllegalAccessException e) {
      LOG.error("Failed to detect simba driver", e);
      return false;
    }

    return true;
  }

  @Override
  public void handleQuery(IOEvent.EventType type, String query, TimeMeasurement timing, ProcessingInfo processingInfo,
      Exception exception) {
    // The call info records the SQL as its only argument under method name query, with the first
    // table as target.
    collector.addGeneralQuery(
        CouchbaseQueryType.simbaquery,
        new CouchbaseIOQuery.CouchbaseCallInfo(firstTableName(parser.parseTableNames(query)), "query", new Object[] { query }),
        timing,
        processingInfo.getNumRows(),
        exception
    );
  }

  private String firstTableName(List<String> tableNames) {
    try {
      // A null list throws inside the try and, like an empty list, yields [Unknown].
      if (tableNames.isEmpty()) {
        return "[Unknown]";
      } else {
        return tableNames.get(0);
      }
    } catch (Exception e) {
      LOG.error("Failed to get table names", e);
      return "[Unknown]";
    }
  }

  private boolean isFromSimbaPackage(Object statement) {
    if (statement == null || statement.getClass() == null) {
      return false;
    }

    Class<?> clazz = statement.getClass();

    // getPackage can return null. The prefix test also accepts any subpackage of com.simba.jdbc.
    return clazz.getPackage() != null
        && clazz.getPackage().getName() != null
        && clazz.getPackage().getName().startsWith("com.simba.jdbc");
  }

}
