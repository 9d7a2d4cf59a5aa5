/*
 * Intercepts calls on a prepared statement to time and report each execution to SQLCollector
 * together with its bound parameters. Parameter-setting calls are recorded into currentBatch, and
 * addBatch moves it into the batches list. Execute calls report currentBatch, while executeBatch
 * reports all collected batches and then empties the list. Each execution creates a ProcessingInfo
 * and registers an XRResultSetSpy sharing it, so rows read from the result set are attributed to
 * that query. The same info is reused if getResultSet is called later. When CurrentSinks is
 * inactive, every call passes straight through and nothing is recorded.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.gR;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.sql.parsing.TableNamesResult;
import com.talnolio.xrebel.sql.sdk.SQLCollector;
import com.talnolio.xrebel.uD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Follows a given PreparedStatement for invocation, allowing us to do
 * timing and logging of statements.
 */
public class XRPreparedStatementSpy extends AbstractStatementSpy {
  private static final Logger logger = LoggerFactory.getLogger("JDBC");

  /**
   * Parameter sets already closed by addBatch; cleared by clearBatch and by executeBatch.
   */
  private final List<b> batches = new ArrayList<b>();
  /**
   * Collects the parameter calls made since construction, the last addBatch or the last
   * clearBatch.
   */
  private b currentBatch;

  private final IOQueryData.QueryType queryType;
  private final String sql;
  /**
   * Set by each invokeAndLog; until then getResultSet is not intercepted by its own branch.
   */
  private SqlDBIOQuery.ProcessingInfo processingInfo;

  public XRPreparedStatementSpy(String sql, IOQueryData.QueryType queryType) {
    currentBatch = new b();

    if (logger.isTraceEnabled()) {
      logger.trace("New PreparedStatementSpy for sql " + uD.a().b(sql, queryType.name()));
    }

    this.sql = sql;
    this.queryType = queryType;
  }

  @Override
  public Object invoke(Object target, String methodName, Invoker invoker, Object[] methodArgs) {
    if (logger.isTraceEnabled()) {
      logger.trace("PrepStmt." + methodName + "(...)");
    }

    // Checked before any bookkeeping, so batch and parameter calls made while inactive are not
    // recorded either.
    if (!CurrentSinks.isActive()) {
      return invoker.invoke(target, methodArgs);
    }

    if (methodName.equals("execute") || methodName.equals("executeQuery") || methodName.equals("executeUpdate")) {
      // execute(String) style calls report the SQL they are given; calls without a leading String
      // report the SQL from construction.
      String sql = hasStringFirstArgument(methodArgs) ? (String) methodArgs[0] : this.sql;
      return invokeAndLog(target, invoker, methodArgs, sql, toParameterMap(currentBatch));
    } else if (methodName.equals("addBatch")) {
      batches.add(currentBatch);
      currentBatch = new b();
    } else if (methodName.equals("clearBatch")) {
      batches.clear();
      currentBatch = new b();
    } else if (methodName.equals("executeBatch")) {
      // Builds one text covering every added batch; for example, three batches give the header
      // line followed by the statement three times.
      String sql = buildBatchQuery(this.sql, batches.size());
      try {
        return invokeAndLog(target, invoker, methodArgs, sql, toParameterMap(batches));
      } finally {
        // Emptied even when execution throws, so a failed batch is not reported again by the next
        // executeBatch.
        batches.clear();
      }
    } else if(methodName.equals("getResultSet") && processingInfo != null) {
      logger.trace("getResultSet() executed");

      // Wraps the result set with a spy that shares the last execution's ProcessingInfo, so rows
      // read through it are counted for that query.
      boolean cleanResultSet = com.talnolio.xrebel.sql.helper.a.registerResultSet(new XRResultSetSpy(processingInfo));
      try {
        return invoker.invoke(target, methodArgs);
      } finally {
        com.talnolio.xrebel.sql.helper.a.clearResultSet(cleanResultSet);
      }
    } else {
      Class<?> rawStmtClass = target.getClass();
      currentBatch.a(methodName, methodArgs, com.talnolio.xrebel.sql.b.a(rawStmtClass.getName()));
    }

    /* If we get here, we are setting values on the statement */
    return invoker.invoke(target, methodArgs);
  }

  private String buildBatchQuery(String sql, int numBatches) {
    // Zero or one batch reports the plain statement text, with no header.
    if (numBatches <= 1) {
      return sql;
    }

    StringBuilder sb = new StringBuilder("--/* Batch Query */\n");
    for (int i = 0; i < numBatches; i++) {
      sb.append(sql);
      sb.append(";\n");
    }
    return sb.toString();
  }

  private static boolean hasStringFirstArgument(Object[] methodArgs) {
    return methodArgs.length > 0 && methodArgs[0] instanceof String;
  }

  private Object invokeAndLog(Object target, Invoker invoker, Object[] methodArgs, String sql, Map<String, String> params) {

    if (logger.isTraceEnabled()) {
      logger.trace("Invoking and logging prepared statement sql");
    }

    // The stopwatch starts before table-name parsing, so the reported time includes that parsing
    // as well as the execution.
    Object returnValue = null;
    Stopwatch s = new Stopwatch();
    this.processingInfo = new SqlDBIOQuery.ProcessingInfo();
    // Registered before invoking, so a result set the driver produces during the call is wrapped;
    // it is cleared in the finally block whether or not the call fails.
    boolean cleanResultSet = com.talnolio.xrebel.sql.helper.a.registerResultSet(new XRResultSetSpy(this.processingInfo)); // see getResultSet()

    TableNamesResult tableNamesResult = com.talnolio.xrebel.sql.parsing.a.a().a(sql);

    try {
      returnValue = invoker.invoke(target, methodArgs);
    } catch (Exception e) {
      e.getStackTrace();
      // A failing execution is still reported, with its exception attached, before being rethrown
      // unchanged.
      SQLCollector.getInstance().registerQuery(target, queryType, sql, tableNamesResult, params, a_3, s.stop(), this.processingInfo, e);
      throw Rethrower.rethrow(e);
    }
    finally {
      com.talnolio.xrebel.sql.helper.a.clearResultSet(cleanResultSet);
    }

    SQLCollector.getInstance().registerQuery(target, queryType, sql, tableNamesResult, params, a_3, s.stop(), this.processingInfo, null);
    return returnValue;
  }

  /**
   * Reads the recorded values from last to first, numbering keys from "0"; for example, values [x,
   * y, z] give {"0": z, "1": y, "2": x}.
   */
  private Map<String, String> toParameterMap(b batch) {
    List values = batch.a();
    Map params = gR.a_3();
    int k = 0;
    for (int i = values.size() - 1; i >= 0; i--) {
      params.put(String.valueOf(k), values.get(i));
      k++;
    }
    return params;
  }

  /**
   * Numbering continues across batches; for example, batches of two values each produce keys "0"
   * through "3", each batch read in reverse.
   */
  private Map<String, String> toParameterMap(List<b> batches) {
    Map params = gR.a_3();
    int k = 0;
    for (b batch : batches) {
      List values = batch.a();
      for (int i = values.size() - 1; i >= 0; i--) {
        params.put(String.valueOf(k), values.get(i));
        k++;
      }
    }
    return params;
  }
}
