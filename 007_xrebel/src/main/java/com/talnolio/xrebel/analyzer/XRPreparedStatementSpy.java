/*
 * Intercepts calls on one JDBC prepared statement to record its parameters and time its
 * executions. Setter calls render values into currentBatch, and addBatch moves that binder into
 * batches. Each execute call hands a snapshot of the bound values to the parsing service
 * asynchronously, runs the real call under a stopwatch and reports it to SQLCollector. While
 * CurrentSinks is inactive every call passes straight through, so parameters bound then are not
 * recorded.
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
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class XRPreparedStatementSpy implements XRInvocationHandler {
  private static final Logger logger = LoggerFactory.getLogger("JDBC");

  private final String sql;
  private final IOQueryData.QueryType queryType;
  private final List<ParamBinder> batches = new ArrayList<ParamBinder>();
  private ParamBinder currentBatch = new ParamBinder();
  /**
   * Info of the most recent execution; null until the first execute, and read by getResultSet.
   */
  private ProcessingInfo processingInfo;

  public XRPreparedStatementSpy(String sql, IOQueryData.QueryType queryType) {
    // Dereferences SqlParserHolder.context, so setup must already have run.
    logger.trace("New PreparedStatementSpy for sql " + SqlParserHolder.context.obfuscateQuery(sql, queryType.name()));
    this.sql = sql;
    this.queryType = queryType;
  }

  @Override
  public Object invoke(Object stmt, String m, Invoker invoker, Object[] args) {
    logger.trace("PrepStmt." + m + "(...)");
    if (!CurrentSinks.isActive()) {
      return invoker.invoke(stmt, args);
    }
    if (m.equals("execute") || m.equals("executeQuery") || m.equals("executeUpdate")) {
      // A copy, because the asynchronous parse may still read it while later setter calls change
      // currentBatch; currentBatch is kept, so values stay bound for the next execution.
      ParamBinder binder = new ParamBinder(currentBatch);
      // execute(String) variants carry their own SQL, which then replaces the prepared text.
      String sql = isStringFirstArg(args) ? (String)args[0] : this.sql;
      Future<SqlParsingResult> future = SqlParserHolder.configure.parseAsync(sql, binder);
      return invokeAndRegister(stmt, invoker, args, sql, future);
    } else if (m.equals("addBatch")) {
      batches.add(currentBatch);
      currentBatch = new ParamBinder();
    } else if (m.equals("clearBatch")) {
      batches.clear();
      currentBatch = new ParamBinder();
    } else if (m.equals("executeBatch")) {
      // parseBatch copies the list, so the clear below does not empty what the parser sees.
      Future<SqlParsingResult> future = parseBatch();
      // The driver empties its batch on executeBatch, so the recorded rows are dropped as well.
      batches.clear();
      return invokeAndRegister(stmt, invoker, args, sql, future);
    } else if (m.equals("getResultSet") && processingInfo != null) {
      logger.trace("getResultSet() executed");
      boolean addedNewLevel = StatementRegistry.registerResultSet(new XRResultSetSpy(processingInfo));
      try {
        return invoker.invoke(stmt, args);
      } finally {
        StatementRegistry.clearResultSet(addedNewLevel);
      }
    } else {
      // Every other method lands here; bindParameter ignores names that are not setters, so
      // getters and close leave currentBatch untouched.
      currentBatch.bindParameter(m, args, JdbcDriverType.forClassName(stmt.getClass().getName()));
    }

    return invoker.invoke(stmt, args);
  }

  private Boolean isStringFirstArg(Object[] args) {
    return args.length > 0 && args[0] instanceof String;
  }

  /**
   * Replaces processingInfo for this execution and registers a result-set spy level around the
   * call, cleared in finally whatever the outcome. A failing call is still reported with its
   * exception before being rethrown.
   */
  private Object invokeAndRegister(Object stmt, Invoker invoker, Object[] args, String sql, Future<SqlParsingResult> future) {
    if (logger.isTraceEnabled()) {
        logger.trace("Invoking and logging prepared statement sql");
    }
    Object result = null;
    Stopwatch stopwatch = new Stopwatch();
    processingInfo = new ProcessingInfo();
    boolean addedNewLevel = StatementRegistry.registerResultSet(new XRResultSetSpy(processingInfo));
    try {
      result = invoker.invoke(stmt, args);
    } catch (Exception e) {
      e.getStackTrace();
      (SQLCollector.getInstance()).registerQuery(stmt, queryType, sql, future, stopwatch.stop(), processingInfo, e);
      throw Rethrower.rethrow(e);
    } finally {
      StatementRegistry.clearResultSet(addedNewLevel);
    }
    (SQLCollector.getInstance()).registerQuery(stmt, queryType, sql, future, stopwatch.stop(), processingInfo);
    return result;
  }

  private Future<SqlParsingResult> parseBatch() {
    return SqlParserHolder.configure.parseBatchAsync(sql, new ArrayList<ParamBinder>(batches));
  }
}
