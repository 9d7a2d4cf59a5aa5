/*
 * Counts the rows a JDBC result set yields and stores that count, and any failure, in the
 * ProcessingInfo of the execution that produced it.
 */
package com.talnolio.xrebel.analyzer;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.helper.Invoker;
import com.talnolio.xrebel.helper.XRInvocationHandler;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class XRResultSetSpy implements XRInvocationHandler {
  private static final Logger logger = LoggerFactory.getLogger("JDBC");
  private final ProcessingInfo processingInfo;
  private int rowsProcessed = 0;
  /**
   * Makes only the first close record the row count.
   */
  private boolean closed = false;

  public XRResultSetSpy(ProcessingInfo processingInfo) {
    logger.trace("Created XRResultSetSpy for SQLQueryInfo");
    this.processingInfo = processingInfo;
  }

  @Override
  public Object invoke(Object rs, String m, Invoker invoker, Object[] args) {
    logger.trace("Invoking resultSet." + m + "() on " + Platform.identityString(rs));
    try {
      // Only a next() returning true is counted, so an empty result set records 0 rows; if close
      // is never called the count is never stored.
      if (m.equals("next")) {
        return advanceRow(rs, invoker, args);
      } else if (m.equals("close") && !closed) {
        closed = true;
        logger.trace("ResultSet.close() called. adding processingInfo to SQLQueryInfo");
        this.processingInfo.setNumRows(rowsProcessed);
      }
      return invoker.invoke(rs, args);
    } catch (Exception e) {
      e.getStackTrace();
      this.processingInfo.setException(e);
      Rethrower.rethrow(e);
      return null;
    }
  }

  private boolean advanceRow(Object rs, Invoker invoker, Object[] args) {
    boolean result = (Boolean)invoker.invoke(rs, args);
    if (result) {
      logger.trace("numRowsProcessed++");
      rowsProcessed++;
    }
    return result;
  }
}
