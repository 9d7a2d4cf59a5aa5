package com.talnolio.xrebel.helper;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

/**
 * Thread-local registry of the statement and result set spies currently being tracked.
 */
public abstract class StatementRegistry {

  private static final Logger log = LoggerFactory.getLogger("JDBC");

  private static final ThreadLocal<XRInvocationHandler> statementSpy = new ThreadLocal<XRInvocationHandler>();

  private static final ThreadLocal<XRInvocationHandler> resultSetSpy = new ThreadLocal<XRInvocationHandler>();

  public static boolean isStatementSet() {
    XRInvocationHandler statement = statementSpy.get();
    if (statement == null) {
      log.trace("isStatementSet: false");
      return false;
    }
    else {
      log.trace("isStatementSet: true");
      return true;
    }
  }

  /**
   * Stores statement only if it's not already registered.
   * 
   * @param statement
   * @return The statement which is registered. Either the inputted statement or null if there is already a statement registered.
   */
  public static XRInvocationHandler registerStatement(XRInvocationHandler statement) {
    // The first registration on a thread wins. A second statement is refused with null and the one
    // already held is kept, so a null return means another caller owns the slot.
    if (statementSpy.get() == null) {
      log.trace("registerStatement registered: {}", statement);
      statementSpy.set(statement);
      return statement;
    }
    else {
      log.error("registerStatement not registered: {}", statement);
      return null;
    }
  }

  /**
   * Remove the statement from the registry if it is the registered one.
   * 
   * @param statement
   */
  public static void clearStatement(XRInvocationHandler statement) {
    // Only the registered handler can clear the slot. A null argument or a different handler
    // leaves the current registration in place.
    if (statement != null && statement.equals(statementSpy.get())) {
      log.trace("clearStatement: removed");
      statementSpy.remove();
    }
    else {
      log.trace("clearStatement: not removed");
    }
  }

  /**
   * Pass the value returned by registerResultSet, so only the caller whose registration succeeded
   * removes the thread's result set.
   */
  public static void clearResultSet(boolean registered) {
    log.trace("clearResultSet {}", registered);
    if (registered) {
      resultSetSpy.remove();
    }
  }

  /**
   * This follows the same first-wins rule as registerStatement, but reports refusal as false
   * instead of null.
   */
  public static boolean registerResultSet(XRInvocationHandler resultSet) {
    if (resultSetSpy.get() != null) {
      log.trace("registerResultSet=false");
      return false;
    }
    else {
      log.trace("registerResultSet=true");
      resultSetSpy.set(resultSet);
      return true;
    }
  }

  public static XRInvocationHandler getStatementSpy() {
    // The guard skips the extra ThreadLocal read when trace logging is off.
    if (log.isTraceEnabled()) {
      log.trace("getStatementSpy {}", statementSpy.get());
    }
    return statementSpy.get();
  }

  public static XRInvocationHandler getResultSetSpy() {
    if (log.isTraceEnabled()) {
      log.trace("getResultSetSpy {}", resultSetSpy.get());
    }
    return resultSetSpy.get();
  }
}
