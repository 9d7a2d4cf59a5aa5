/*
 * Intercepts calls on a result set, counting rows as next() returns true and copying that count
 * into the shared ProcessingInfo the first time close() is called. Every call, next and close
 * included, still reaches the real result set through the invoker. Any exception is stored in
 * ProcessingInfo and then rethrown.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.sql.helper.XRInvocationHandler;
import com.talnolio.xrebel.Platform;

public class XRResultSetSpy implements XRInvocationHandler {

	private static final Logger LOG = LoggerFactory.getLogger("JDBC");

	private final ProcessingInfo processingInfo;
	private int numRowsProcessed = 0;
	private boolean closed = false;

	public XRResultSetSpy(ProcessingInfo processingInfo) {
		LOG.trace("Created XRResultSetSpy for SQLQueryInfo");
		this.processingInfo = processingInfo;
	}

	@Override
	public Object invoke(Object delegate, String methodName, Invoker methodInvoker, Object[] args) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Invoking resultSet." + methodName + "() on " + Platform.identityString(delegate));
		}

		try {
			if (methodName.equals("next")) {
				return nextRow(delegate, methodInvoker, args);
			} else if (methodName.equals("close")) {
				// Only the first close publishes the count; repeated closes still reach the
				// delegate but leave the stored value alone.
				if (!this.closed) {
					this.closed = true;
					LOG.trace("ResultSet.close() called. adding processingInfo to SQLQueryInfo");
					this.processingInfo.setNumRows(this.numRowsProcessed);
				}
			}

			return methodInvoker.invoke(delegate, args);
		} catch(Exception ex) {
			ex.getStackTrace();
			this.processingInfo.setException(ex);
			Rethrower.rethrow(ex);
		}
		//this will never happen, but Java wants to be sure
		return null;
	}

	private boolean nextRow(Object delegate, Invoker methodInvoker, Object[] args) {
		final Boolean res = (Boolean) methodInvoker.invoke(delegate, args);
		// A false from next() means the rows are exhausted, so only true results count: three true
		// calls followed by a false leave 3.
		if (res) {
			LOG.trace("numRowsProcessed++");
			this.numRowsProcessed++;
		}
		return res;
	}
}
