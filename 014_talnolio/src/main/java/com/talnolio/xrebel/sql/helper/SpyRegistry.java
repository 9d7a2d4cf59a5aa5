/*
 * Keeps, per thread, at most one statement spy and one result set spy in ThreadLocal slots. A
 * statement is stored only into an empty slot, which also starts its timing, and clearStatement
 * stops timing and empties the slot only for that same spy. Result set spies follow the same
 * first-wins rule without timing, and are removed only when clearResultSet is passed true.
 */
package com.talnolio.xrebel.sql.helper;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sql.analyzer.AbstractStatementSpy;

public abstract class SpyRegistry {
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  private static final ThreadLocal<XRInvocationHandler> statementSpy = new ThreadLocal<XRInvocationHandler>();
  private static final ThreadLocal<XRInvocationHandler> resultSetSpy = new ThreadLocal<XRInvocationHandler>();

  public static boolean isStatementSet() {
    if (statementSpy.get() == null) {
      log.trace("isStatementSet: false");
      return false;
    } else {
      log.trace("isStatementSet: true");
      return true;
    }
  }

  /**
   * A second registration on a thread that already has a spy is refused: it is logged as an error,
   * null is returned, and the new spy's timing never starts.
   */
  public static AbstractStatementSpy registerStatement(AbstractStatementSpy statement) {
    if (statementSpy.get() == null) {
      log.trace("registerStatement registered: {}", statement);
      statement.startTiming();
      statementSpy.set(statement);
      return statement;
    } else
      log.error("registerStatement not registered: {}", statement);
    return null;
  }

  public static void clearStatement(AbstractStatementSpy statement) {
    // Matching by equals stops a refused or different spy from clearing the active one, keeping
    // start and stop timing paired.
    if (statement != null && statement.equals(statementSpy.get())) {
      log.trace("clearStatement: removed");
      statement.stopTiming();
      statementSpy.remove();
    } else {
      log.trace("clearStatement: not removed");
    }
  }

  public static void clearResultSet(boolean clear) {
    log.trace("clearResultSet {}", clear);
    if (clear) resultSetSpy.remove();
  }

  public static boolean registerResultSet(XRInvocationHandler resultSet) {
    // Returns whether this call took the slot; false means another result set spy stays set on
    // this thread.
    if (resultSetSpy.get() == null) {
      log.trace("registerResultSet=true");
      resultSetSpy.set(resultSet);
      return true;
    }
    log.trace("registerResultSet=false");
    return false;
  }

  public static XRInvocationHandler getStatementSpy() {
    if (log.isTraceEnabled()) log.trace("getStatementSpy {}", statementSpy.get());
    return statementSpy.get();
  }

  public static XRInvocationHandler getResultSetSpy() {
    if (log.isTraceEnabled()) log.trace("getResultSetSpy {}", resultSetSpy.get());
    return resultSetSpy.get();
  }
}
