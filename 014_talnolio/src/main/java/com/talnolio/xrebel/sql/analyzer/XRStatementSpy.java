/*
 * Wraps a JDBC statement so each executed query is timed and reported to SQLCollector, with an
 * XRResultSetSpy counting the rows of any result set. While no sink is active, calls pass straight
 * through. execute, executeQuery and executeUpdate report their first argument as the SQL.
 * addBatch collects strings that executeBatch joins into one reported query. The ProcessingInfo of
 * the last query that returned a result set or a boolean is kept per thread, so a later
 * getResultSet() can attach a spy to that same info.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.sql.helper.SpyRegistry;
import com.talnolio.xrebel.sql.sdk.SQLCollector;
import com.talnolio.xrebel.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

public class XRStatementSpy extends AbstractStatementSpy {

    private static final transient Logger LOG = LoggerFactory.getLogger("JDBC");
    private final IOEvent.EventType eventType;

    /**
     * Per thread, links a getResultSet() call to the query that produced it; the value stays until
     * a later qualifying execute replaces it.
     */
    private final ThreadLocal<ProcessingInfo> currentProcessingInfo = new ThreadLocal<ProcessingInfo>();
    /**
     * One list per spy instance, filled by addBatch and emptied by clearBatch or joinBatch.
     */
    private final List<String> batchSqls = new ArrayList<String>();

    public XRStatementSpy(IOEvent.EventType eventType) {
        LOG.trace("Created XRebel Statement Spy");
        this.eventType = eventType;
    }

    @Override
    public Object invoke(Object delegate, String methodName, Invoker methodInvoker, Object[] args) {
        if (!CurrentSinks.isActive()) {
            return methodInvoker.invoke(delegate, args);
        }

        if(methodName.equals("execute") || methodName.equals("executeQuery") || methodName.equals("executeUpdate")) {
            return executeAndRegister(delegate, methodInvoker, args, (String) args[0]);
        } else if (methodName.equals("getResultSet")) {
            // Registration is attempted only when an earlier execute left info on this thread. The
            // returned flag is handed to clearResultSet in the finally block, so the clearing
            // happens even if the call throws.
            boolean newResultSet = this.currentProcessingInfo.get() != null && SpyRegistry.registerResultSet(new XRResultSetSpy(this.currentProcessingInfo.get()));
            try {
                return methodInvoker.invoke(delegate, args);
            } finally {
                SpyRegistry.clearResultSet(newResultSet);
            }
        } else if (methodName.equals("addBatch")) {
            // Records the SQL and then falls through, so the real statement still receives the
            // addBatch call.
            this.batchSqls.add((String) args[0]);
        } else if (methodName.equals("clearBatch")) {
            batchSqls.clear();
        } else if (methodName.equals("executeBatch")) {
            return executeAndRegister(delegate, methodInvoker, args, this.joinBatch());
        }

        return methodInvoker.invoke(delegate, args);
    }

    private Object executeAndRegister(Object target, Invoker methodInvoker, Object[] args, String sqlStatement) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Invoking sql in");
        }
        ProcessingInfo processingInfo = new ProcessingInfo();
        // The spy is bound to this query's ProcessingInfo and stays registered only while the real
        // call runs; the finally block clears it on success and on failure.
        boolean newResultSet = SpyRegistry.registerResultSet(new XRResultSetSpy(processingInfo));
        Object result = null;
        Stopwatch stopwatch = new Stopwatch();
        try {
            result = methodInvoker.invoke(target, args);
        } catch (Exception e) {
            e.getStackTrace();
            // A failed query is still reported, carrying its exception, before the exception is
            // rethrown to the caller.
            XRebelInjector.getInstance(SQLCollector.class).registerQuery(target, this.eventType, sqlStatement, null, timeMeasurement, stopwatch.stop(), processingInfo, e);
            throw Rethrower.rethrow(e);
        } finally {
            SpyRegistry.clearResultSet(newResultSet);
        }

        // A failure while reporting is only logged, so a collector problem never fails a query
        // that itself succeeded.
        try {
            XRebelInjector.getInstance(SQLCollector.class).registerQuery(target, this.eventType, sqlStatement, null, timeMeasurement, stopwatch.stop(), processingInfo, null);
        } catch (Exception e) {
            LOG.error("Failed to register SQL query", e);
        }

        ReflectionHelper rfh = new ReflectionHelper(result);

        // A result set returned directly, or the boolean of execute(), is tracked for a later
        // getResultSet(). Update counts leave the previous info in place.
        if (rfh.implementsInterface("java.sql.ResultSet") || result instanceof Boolean) {
            this.currentProcessingInfo.set(processingInfo);
        }
        return result;
    }

    private String joinBatch() {
        final StringBuilder sb = new StringBuilder("--/* Batch Query */\n");
        for (int i = 0; i < batchSqls.size(); i++) {
            sb.append(batchSqls.get(i));
            sb.append(";\n");
        }
        batchSqls.clear();
        return sb.toString();
    }
}
