/*
 * Lists the HBase operations and turns each one, together with a row key or table name, into short
 * query text.
 */
package com.talnolio.xrebel.sdk.io.hbase;

public enum HBaseOpCode {
	CREATE_TABLE {
		@Override
		public String toQueryString(String rowKey) {
			return "create " + rowKey;
		}
	},
	DELETE_TABLE {
		@Override
		public String toQueryString(String rowKey) {
			return "drop " + rowKey;
		}
	},
	APPEND,
	PUT,
	GET,
	DELETE,
	SCAN;

	/**
	 * Default text is the lowercased name, a space, and the key, for example SCAN with "t1" gives
	 * "scan t1".
	 */
	public String toQueryString(String rowKey) {
		return name().toLowerCase() + " " + rowKey;
	}

	/**
	 * The lookup is case-sensitive, so "put" returns null. A null name still throws, because
	 * Enum.valueOf throws NullPointerException.
	 */
	public static HBaseOpCode valueOfOrNull(String opName) {
		try {
			return valueOf(opName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
