/*
 * Exposes creation times, a start call, an op code and query text.
 */
package com.talnolio.xrebel.sdk.io.hbase;

public interface XrHBaseQuery {
	long __xr__created();

	long __xr__created_ns();

	void __xr__start();

	HBaseOpCode __xr__opCode();

	String __xr__query();
}
