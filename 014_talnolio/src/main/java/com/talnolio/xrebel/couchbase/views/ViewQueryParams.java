/*
 * Converts the arguments of a view query call into protocol Pairs: the query's parameter map, plus
 * a timeout in milliseconds when the call also passed a number and a TimeUnit.
 */
package com.talnolio.xrebel.couchbase.views;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ViewQueryParams {

    public static Pair[] toPairs(Object[] args) {

        Map<String, String> params = asStringMap(((XrCouchbaseViewQuery) args[0]).__xr__getParams());

        // Only the three-argument form adds timeout; e.g. args (query, 2, SECONDS) put
        // timeout=2000, replacing any timeout key already in the map.
        if (args.length == 3 && args[1] instanceof Number && args[2] instanceof TimeUnit) {
            params.put("timeout", toMillisString((Number) args[1], (TimeUnit) args[2]));
        }
        return toPairArray(params);
    }

    private static Map<String, String> asStringMap(Map params) {
        return (Map<String, String>) params;
    }

    private static Pair[] toPairArray(Map<String, String> params) {
        // Returns null, not an empty array, when there are no parameters.
        if (params == null || params.size() == 0) {
            return null;
        } else {
            List<Pair> pairs = new ArrayList<Pair>(params.size());
            for (Map.Entry<String, String> map : params.entrySet()) {
                pairs.add(new Pair(map.getKey(), map.getValue()));
            }
            return pairs.toArray(new Pair[0]);
        }
    }

    private static String toMillisString(Number n, TimeUnit timeUnit) {
        return String.valueOf(timeUnit.toMillis(n.longValue()));
    }
}
