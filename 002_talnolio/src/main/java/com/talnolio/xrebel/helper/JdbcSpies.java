/*
 * Keeps at most one statement handler and one result-set handler per thread in thread-locals, so
 * code on the same thread can find the handler that wraps the current call. The register methods
 * fill a slot only when it is empty, and the clear methods empty it, so a successful register
 * needs a later clear before the next one can succeed.
 */
package com.talnolio.xrebel.helper;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

public abstract class JdbcSpies {

  private static final Logger log = LoggerFactory.getLogger("JDBC");

  private static final ThreadLocal<XRInvocationHandler> statementSpy = new ThreadLocal<XRInvocationHandler>();
  private static final ThreadLocal<XRInvocationHandler> resultSetSpy = new ThreadLocal<XRInvocationHandler>();

  public static boolean isStatementSet() {
    if (statementSpy.get() == null) {
      log.trace("isStatementSet: false");
      return false;
    }
    log.trace("isStatementSet: true");
    return true;
  }

  /**
   * Returns ih when it is stored, or null when this thread already holds a handler, leaving the
   * earlier one in place; passing that null result to clearStatement removes nothing.
   */
  public static XRInvocationHandler registerStatement(XRInvocationHandler ih) {
    if (statementSpy.get() == null) {
      log.trace("registerStatement registered: {}", ih);
      statementSpy.set(ih);
      return ih;
    }
    log.error("registerStatement not registered: {}", ih);
    return null;
  }

  public static void clearStatement(XRInvocationHandler ih) {
    // Only the handler currently stored is removed, so a caller whose registration failed cannot
    // clear the handler another caller registered.
    if (ih != null && ih.equals(statementSpy.get())) {
      log.trace("clearStatement: removed");
      statementSpy.remove();
    } else {
      log.trace("clearStatement: not removed");
    }
  }

  public static void clearResultSet(boolean clear) {
    log.trace("clearResultSet {}", clear);
    if (clear) {
      resultSetSpy.remove();
    }
  }

  public static boolean registerResultSet(XRInvocationHandler ih) {
    if (resultSetSpy.get() == null) {
      log.trace("registerResultSet=true");
      resultSetSpy.set(ih);
      return true;
    }
    log.trace("registerResultSet=false");
    return false;
  }

  public static XRInvocationHandler getStatementSpy() {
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
