/*
 * Counts the rows of an intercepted result set and records the count, plus any exception, into the
 * ProcessingInfo shared with the statement spy that created it. next calls advance the counter
 * only when they return true. The count is written once, on the first close. Every call passes
 * through to the real result set, and failures are stored before being rethrown.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.sql.helper.XRInvocationHandler;
import com.talnolio.xrebel.uE;

/**
 * Implements an invocation handler for the ResultSet intercepted methods.
 */
public class XRResultSetSpy implements XRInvocationHandler {

    private static final Logger logger = LoggerFactory.getLogger("JDBC");

    /*
     * The ProcessingInfo object state will change as ResultSet is processed.
     * NOTE the ProcessingInfo state shouldn't be used until ResultSet.close() has been called.
     */
    private final SqlDBIOQuery.ProcessingInfo processingInfo;
    /**
     * Number of next calls that returned true so far.
     */
    private int rowsProcessed = 0;
    /**
     * Keeps a repeated close from writing the count again.
     */
    private boolean closed = false;

    public XRResultSetSpy(final SqlDBIOQuery.ProcessingInfo processingInfo) {
        logger.trace("Created XRResultSetSpy for SQLQueryInfo");
        this.processingInfo = processingInfo;
    }

    @Override
    public Object invoke(Object target, final String methodName, Invoker invoker, Object[] methodArgs) {
        if (logger.isTraceEnabled()) {
            logger.trace("Invoking resultSet." + methodName + "() on " + uE.a(target));
        }

        try {
            // Any exception from the real call is caught below and stored before rethrowing.
            if(methodName.equals("next")) {
                return next(target, invoker, methodArgs);
            } else if(methodName.equals("close") && !closed) {
                closed = true;
                logger.trace("ResultSet.close() called. adding processingInfo to SQLQueryInfo");
                // Written before delegating close, so the count is stored even if the real close
                // throws.
                processingInfo.setRowsProcessed(rowsProcessed);
            }
            return invoker.invoke(target, methodArgs);
        } catch (Exception e) {
            e.getStackTrace();
            processingInfo.setProcessingException(e);
            Rethrower.rethrow(e);
            return null;
        }
    }

    private boolean next(Object target, Invoker invoker, Object[] methodArgs) {
        // Unboxes the driver's Boolean result; only a true result counts as a row.
        boolean hasNext = (boolean) invoker.invoke(target, methodArgs);
        if (hasNext) {
            logger.trace("numRowsProcessed++");
            rowsProcessed++;
        }

        return hasNext;
    }
}
