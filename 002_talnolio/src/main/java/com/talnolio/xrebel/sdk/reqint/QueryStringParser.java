/*
 * Returns the URL-decoded value of the first '&'-separated pair that starts with the name and '=',
 * so "a=1&b=x%20y" with "b" gives "x y". It returns null when the string is null or no pair
 * matches.
 */
package com.talnolio.xrebel.sdk.reqint;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class QueryStringParser {
	public static String getParameter(String queryString, String parameterName, String encoding) throws UnsupportedEncodingException {
		if (queryString == null) {
			return null;
		}
		String[] pairs = queryString.split("\\&");
		String searched = parameterName + "=";
		for (String pair : pairs) {
			if (pair.startsWith(searched)) {
				return URLDecoder.decode(pair.substring(searched.length()), encoding);
			}
		}
		return null;
	}
}
