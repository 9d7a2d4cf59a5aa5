/*
 * Patches java.sql.ResultSet implementations, accepting every declared method name and using
 * ActivityMonitor as the helper.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.helper.ActivityMonitor;

public class ResultSetTransformer extends JdbcSpyTransformer {

	public ResultSetTransformer(String[] classNames, boolean dynamicApply) throws ClassNotFoundException {
		// The method list is empty because isPatchedMethod accepts every name;
		// MethodProxyGenerator still skips non-public, static, abstract, native and bridge
		// methods.
		super(new Class<?>[] {loadSystemClass("java.sql.ResultSet")}, classNames, new String[] {}, ActivityMonitor.class,
				dynamicApply, SpyType.ResultSet);
	}

	@Override
	protected boolean isPatchedMethod(String methodName) {
		return true;
	}
}
