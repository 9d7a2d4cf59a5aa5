/*
 * Intercepts calls on a plain JDBC statement, whose SQL arrives with each execute call rather than
 * at creation. Execute calls are timed and parsed asynchronously after they finish. Each is
 * reported to SQLCollector together with a ProcessingInfo that a result-set spy fills in. addBatch
 * texts are collected and reported as one combined query on executeBatch. When CurrentSinks is
 * inactive every call passes straight through.
 */
package com.talnolio.xrebel.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.helper.Invoker;
import com.talnolio.xrebel.helper.StatementRegistry;
import com.talnolio.xrebel.helper.XRInvocationHandler;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sdk.io.sql.SQLCollector;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class XRStatementSpy implements XRInvocationHandler {
  private static final transient Logger logger = LoggerFactory.getLogger("JDBC");
  private final IOQueryData.QueryType queryType;
  /**
   * Per-thread info of the last execution that did not return a ResultSet directly, so a later
   * getResultSet can attach its row count to that execution.
   */
  private final ThreadLocal<ProcessingInfo> lastInfo = new ThreadLocal<ProcessingInfo>();
  /**
   * SQL texts from addBatch, in call order.
   */
  private final List<String> batchSql = new ArrayList<String>();

  public XRStatementSpy(IOQueryData.QueryType queryType) {
    logger.trace("Created XRebel Statement Spy");
    this.queryType = queryType;
  }

  @Override
  public Object invoke(Object stmt, String m, Invoker invoker, Object[] args) {
    if (!CurrentSinks.isActive()) {
      return invoker.invoke(stmt, args);
    }
    if (m.equals("execute") || m.equals("executeQuery") || m.equals("executeUpdate")) {
      // Each intercepted execute variant carries the SQL text as its first argument.
      return invokeAndRegister(stmt, invoker, args, (String)args[0]);
    }
    if (m.equals("getResultSet")) {
      boolean addedNewLevel = false;
      // With no earlier execution on this thread the result set is passed through unwrapped.
      if (lastInfo.get() != null) {
        addedNewLevel = StatementRegistry.registerResultSet(new XRResultSetSpy(lastInfo.get()));
      }
      try {
        return invoker.invoke(stmt, args);
      } finally {
        StatementRegistry.clearResultSet(addedNewLevel);
      }
    }
    if (m.equals("addBatch")) {
      batchSql.add((String) args[0]);
    } else if (m.equals("clearBatch")) {
      batchSql.clear();
    } else if (m.equals("executeBatch")) {
      String sql = buildBatchText();
      return invokeAndRegister(stmt, invoker, args, sql);
    }
    return invoker.invoke(stmt, args);
  }

  /**
   * Unlike the prepared-statement path, parsing starts only after the call returns or fails; a
   * failure is reported with its exception and rethrown.
   */
  private Object invokeAndRegister(Object obj, Invoker invoker, Object[] args, String s) {
    if (logger.isTraceEnabled()) {
      logger.trace("Invoking sql in");
    }
    ProcessingInfo info = new ProcessingInfo();
    boolean addedNewLevel = StatementRegistry.registerResultSet(new XRResultSetSpy(info));
    Object result = null;
    Stopwatch stopwatch = new Stopwatch();
    try {
      result = invoker.invoke(obj, args);
    } catch (Exception e) {
      Future future = SqlParserHolder.configure.parseAsync(s);
      e.getStackTrace();
      (SQLCollector.getInstance()).registerQuery(obj, queryType, s, future, stopwatch.stop(), info, e);
      throw Rethrower.rethrow(e);
    } finally {
      StatementRegistry.clearResultSet(addedNewLevel);
    }
    Future future = SqlParserHolder.configure.parseAsync(s);
    (SQLCollector.getInstance()).registerQuery(obj, queryType, s, future, stopwatch.stop(), info);
    // result can be null
    if (!(result instanceof ResultSet)) {
      lastInfo.set(info);
    }
    return result;
  }

  private String buildBatchText() {
    StringBuilder text = new StringBuilder("--/* Batch Query */\n");
    for (int i = 0; i < batchSql.size(); i++) {
      text.append(batchSql.get(i)).append(";\n");
    }
    batchSql.clear();
    return text.toString();
  }
}
