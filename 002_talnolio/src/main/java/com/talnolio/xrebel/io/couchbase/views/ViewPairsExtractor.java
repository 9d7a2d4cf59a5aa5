/*
 * Converts the arguments of an intercepted view query call into name/value pairs: the query's own
 * parameter map, plus a timeout entry when a timeout and a unit were passed.
 */
package com.talnolio.xrebel.io.couchbase.views;

import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseViewQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ViewPairsExtractor {
	public static Pair[] buildQueryParams(Object[] parameters) {
		XrCouchbaseViewQuery viewQuery = (XrCouchbaseViewQuery)parameters[0];
		Map<String, String> viewQueryParams = asStringMap(viewQuery.__xr__getParams());
		// Only a list of exactly three arguments, with a Number followed by a TimeUnit, adds
		// timeout, converted to milliseconds; for example, 2 and SECONDS give "2000". The entry
		// goes into the map the query returned.
		if (parameters.length == 3 && parameters[1] instanceof Number && parameters[2] instanceof TimeUnit) {
			viewQueryParams.put("timeout", timeoutMillis((Number)parameters[1], (TimeUnit)parameters[2]));
		}
		return toPairArray(viewQueryParams);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> asStringMap(Map unknownTypedMap) {
		return (Map<String, String>)unknownTypedMap;
	}

	private static Pair[] toPairArray(Map<String, String> map) {
		// A null or empty map gives null, not an empty array. Pair order follows the map's
		// iteration order.
		if (null != map && map.size() != 0) {
			List<Pair> pairs = new ArrayList<Pair>(map.size());
			for (Map.Entry<String, String> nameValue : map.entrySet()) {
				pairs.add(new Pair(nameValue.getKey(), nameValue.getValue()));
			}
			return pairs.toArray(new Pair[0]);
		}
		return null;
	}

	private static String timeoutMillis(Number timeout, TimeUnit timeUnit) {
		return String.valueOf(timeUnit.toMillis(timeout.longValue()));
	}
}
