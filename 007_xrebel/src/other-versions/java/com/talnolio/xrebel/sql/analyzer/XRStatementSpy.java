/*
 * Intercepts calls on a plain statement to time and report each executed SQL string, or a joined
 * batch text, to SQLCollector. addBatch collects statement strings, and executeBatch joins them
 * into one text before executing. When an execution returns something other than a ResultSet, its
 * ProcessingInfo is kept per thread. A later getResultSet on the same thread then wraps its result
 * set with an XRResultSetSpy that shares that info. When CurrentSinks is inactive, all calls pass
 * straight through.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.sql.sdk.SQLCollector;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows a Statement for invocation, allowing us to do timing and logging of
 * SQL statements.
 */
public class XRStatementSpy extends AbstractStatementSpy {
  private final static transient Logger logger = LoggerFactory.getLogger("JDBC");

  private final IOQueryData.QueryType queryType;

  /**
   * Per-thread, so getResultSet attaches rows to the last execution on the calling thread only.
   */
  private final ThreadLocal<SqlDBIOQuery.ProcessingInfo> lastProcessingInfo = new ThreadLocal<SqlDBIOQuery.ProcessingInfo>();

  /* Batched SQL statements, if any. */
  private final List<String> batchedSql = new ArrayList<String>();

  public XRStatementSpy(IOQueryData.QueryType queryType) {
    logger.trace("Created XRebel Statement Spy");

    this.queryType = queryType;
  }

  @Override
  public Object invoke(Object target, String methodName, Invoker invoker, Object[] methodArgs) {
    // Checked first, so addBatch calls made while inactive are not collected.
    if (!CurrentSinks.isActive()) {
      return invoker.invoke(target, methodArgs);
    }

    if (methodName.equals("execute") || methodName.equals("executeQuery") || methodName.equals("executeUpdate")) {
      // Assumes the first argument of an intercepted execute call is the SQL string.
      String sql = (String) methodArgs[0];
      return executeAndLog(target, invoker, methodArgs, sql);
    } else if(methodName.equals("getResultSet")) {
      // With no earlier execution on this thread nothing is registered, and the false flag is then
      // passed to clearResultSet.
      boolean cleanResultSet = lastProcessingInfo.get() == null ? false : com.talnolio.xrebel.sql.helper.a.registerResultSet(new XRResultSetSpy(lastProcessingInfo.get()));
      try {
        return invoker.invoke(target, methodArgs);
      } finally {
        com.talnolio.xrebel.sql.helper.a.clearResultSet(cleanResultSet);
      }
    } else if (methodName.equals("addBatch")) {
      batchedSql.add((String) methodArgs[0]);
    } else if (methodName.equals("clearBatch")) {
      batchedSql.clear();
    } else if (methodName.equals("executeBatch")) {
      String sql = buildBatchQuery();
      return executeAndLog(target, invoker, methodArgs, sql);
    }


    /* Pass all other calls straight through */
    return invoker.invoke(target, methodArgs);
  }

  private Object executeAndLog(Object target, Invoker invoker, Object[] methodArgs, String sql) {
    if (logger.isTraceEnabled()) {
      logger.trace("Invoking sql in");
    }

    Object returnValue = null;

    SqlDBIOQuery.ProcessingInfo processingInfo = new SqlDBIOQuery.ProcessingInfo();
    // Registered before invoking, so a ResultSet returned by the call is wrapped with this info;
    // it is cleared in the finally block whether or not the call fails.
    boolean cleanResultSet = com.talnolio.xrebel.sql.helper.a.registerResultSet(new XRResultSetSpy(processingInfo)); // see getResultSet()

    Stopwatch s = new Stopwatch();
    try {
      returnValue = invoker.invoke(target, methodArgs);
    } catch (Exception e) {
      e.getStackTrace();
      // A failing execution is reported with its exception before being rethrown unchanged, and
      // lastProcessingInfo is then left as it was.
      SQLCollector.getInstance().registerQuery(target, queryType, sql, com.talnolio.xrebel.sql.parsing.a.a().a(sql), null, a_3, s.stop(), processingInfo, e);
      throw Rethrower.rethrow(e);
    } finally {
      com.talnolio.xrebel.sql.helper.a.clearResultSet(cleanResultSet);
    }
    SQLCollector.getInstance().registerQuery(target, queryType, sql, com.talnolio.xrebel.sql.parsing.a.a().a(sql), null, a_3, s.stop(), processingInfo, null);

    // A returned ResultSet is already wrapped with this info; other results, such as an update
    // count, leave it for a later getResultSet call.
    if (!(returnValue instanceof ResultSet)) {
      this.lastProcessingInfo.set(processingInfo);
    }

    return returnValue;
  }

  private String buildBatchQuery() {
    // Unlike the prepared-statement variant, the header is added even for one or zero statements;
    // for example, ["a", "b"] gives the header line then "a;\n" and "b;\n".
    StringBuilder sb = new StringBuilder("--/* Batch Query */\n");
    for (int i = 0; i < batchedSql.size(); i++) {
      sb.append(batchedSql.get(i));
      sb.append(";\n");
    }
    // Emptied once the text is built, so the next executeBatch starts from an empty list even if
    // this execution fails.
    batchedSql.clear();
    return sb.toString();
  }
}
