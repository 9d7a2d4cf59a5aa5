/*
 * Wraps a prepared statement proxy, records the parameters bound to it and reports each execution
 * with its SQL, parameters and timing to the SQL collector. Setter calls go to the current
 * ParameterRecorder; addBatch files it and starts a fresh one, and executeBatch reports all filed
 * batches together and then clears them. With no active sinks, calls pass straight through
 * unrecorded.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.sql.helper.SpyRegistry;
import com.talnolio.xrebel.sql.sdk.SQLCollector;
import com.talnolio.xrebel.DataObfuscator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XRPreparedStatementSpy extends AbstractStatementSpy {

	private static final Logger log = LoggerFactory.getLogger("JDBC");

	private final List<ParameterRecorder> batches = new ArrayList<ParameterRecorder>();
	private final IOEvent.EventType eventType;
	private final String sql;
	/**
	 * Holds values set since construction, addBatch or clearBatch; execute does not reset it, so
	 * the values carry over to the next execution.
	 */
	private ParameterRecorder currentBatch;
	/**
	 * Null until the first execution, so getResultSet attaches a result set spy only after one has
	 * happened.
	 */
	private ProcessingInfo processingInfo;

	public XRPreparedStatementSpy(String sql, IOEvent.EventType eventType) {
		currentBatch = new ParameterRecorder();
		if (log.isTraceEnabled()) {
			log.trace("New PreparedStatementSpy for sql " + XRebelInjector.getInstance(DataObfuscator.class).obfuscateQuery(sql, eventType.name()));
		}

		this.sql = sql;
		this.eventType = eventType;
	}

	@Override
	public Object invoke(Object proxyObject, String methodName,	Invoker method, Object[] args) {
		if (log.isTraceEnabled()) {
			log.trace("PrepStmt." + methodName + "(...)");
		}

		// Do not run the rest of the code if there are no active sinks, only invoke the method
		if (!CurrentSinks.isActive()) {
			// Setter calls made on this path are not recorded, so a later execute may report
			// incomplete parameters.
			return method.invoke(proxyObject, args);
		}

		if (methodName.equals("execute") || methodName.equals("executeQuery") || methodName.equals("executeUpdate")) {
			// When SQL text is passed to execute, that text is reported instead of the prepared
			// SQL, with the current recorder's values still attached.
			return executeAndRegister(proxyObject, method, args, hasSqlArgument(args) ? (String) args[0] : sql, collectParams(currentBatch));
		} else if (methodName.equals("addBatch")) {
			batches.add(currentBatch);
			currentBatch = new ParameterRecorder();
		} else if (methodName.equals("clearBatch")) {
			batches.clear();
			currentBatch = new ParameterRecorder();
		} else if (methodName.equals("executeBatch")) {
			try {
				// Example: three filed batches report the SQL three times under a batch header,
				// with parameters numbered from 0 onward across all of them; batches are cleared
				// even if execution throws.
				return executeAndRegister(proxyObject, method, args, buildBatchSql(sql, batches.size()), collectBatchParams(batches));
			} finally {
				batches.clear();
			}
		} else if (methodName.equals("getResultSet") && processingInfo != null) {
			log.trace("getResultSet() executed");
			boolean unregister = SpyRegistry.registerResultSet(new XRResultSetSpy(processingInfo));
			try {
				return method.invoke(proxyObject, args);
			} finally {
				SpyRegistry.clearResultSet(unregister);
			}
		} else {
			currentBatch.record(methodName, args, JdbcDriverType.forClassName(proxyObject.getClass().getName()));
		}
		return method.invoke(proxyObject, args);
	}

	private String buildBatchSql(String sql, int batchCount) {
		// Zero or one batch reports the plain SQL.
		if (batchCount <= 1) {
			return sql;
		}
		StringBuilder b = new StringBuilder("--/* Batch Query */\n");
		for (int i = 0; i < batchCount; i++) {
			b.append(sql).append(";\n");
		}
		return b.toString();
	}

	private static boolean hasSqlArgument(Object[] args) {
		return args.length > 0 && args[0] instanceof String;
	}

	private Object executeAndRegister(Object proxyObject, Invoker method, Object[] args, final String sqlText, Map<String, String> collectedParams) {
		if (log.isTraceEnabled()) {
			log.trace("Invoking and logging prepared statement sql");
		}

		Stopwatch stopwatch = new Stopwatch();
		processingInfo = new ProcessingInfo();
		// The returned flag goes to clearResultSet in finally, undoing the registration whether or
		// not the call throws.
		boolean unregister = SpyRegistry.registerResultSet(new XRResultSetSpy(processingInfo));
		Object ret;
		try {
			ret = method.invoke(proxyObject, args);
		} catch (Exception e) {
			e.getStackTrace();
			// A failed execution is still reported, with its exception, before being rethrown.
			XRebelInjector.getInstance(SQLCollector.class).registerQuery(proxyObject, eventType, sqlText, collectedParams, timeMeasurement, stopwatch.stop(), processingInfo, e);
			throw Rethrower.rethrow(e);
		} finally {
			SpyRegistry.clearResultSet(unregister);
		}
		// Reporting failures after a successful call are only logged, so the caller still gets the
		// result.
		try {
			XRebelInjector.getInstance(SQLCollector.class).registerQuery(proxyObject, eventType, sqlText, collectedParams, timeMeasurement, stopwatch.stop(), processingInfo, null);
		} catch (Exception e) {
			log.error("Failed to register SQL query", e);
		}
		return ret;
	}

	private Map<String, String> collectParams(ParameterRecorder chain) {
		List<String> values = chain.getValues();
		Map<String, String> params = MapFactory.newMap();
		int i = 0;
		// getValues lists the highest index first, so walking it backwards numbers parameters from
		// 0 in index order: index 1 = 'a' and index 2 = 5 gives {0='a', 1=5}.
		for (int k = values.size() - 1; k >= 0; k--) {
			params.put(String.valueOf(i), values.get(k));
			i++;
		}
		return params;
	}

	private Map<String, String> collectBatchParams(List<ParameterRecorder> chains) {
		Map<String, String> params = MapFactory.newMap();
		int i = 0;
		for (ParameterRecorder chain : chains) {
			List<String> values = chain.getValues();
			for (int k = values.size() - 1; k >= 0; k--) {
				params.put(String.valueOf(i), values.get(k));
				i++;
			}
		}
		return params;
	}
}
