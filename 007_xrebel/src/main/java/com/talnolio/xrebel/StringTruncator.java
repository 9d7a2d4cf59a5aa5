/*
 * Cut text keeps maxLength characters and gains "...", so a result can be up to three characters
 * longer than maxLength.
 */
package com.talnolio.xrebel;

import java.util.Arrays;

/**
 * Truncates the string form of values, including char arrays.
 *
 * @see #truncate(Object, int)
 */
public final class StringTruncator {

	public static String truncate(Object obj, int maxLength) {
		// char arrays are converted from their contents, since String.valueOf(Object) would give
		// the array's identity text.
		if (obj instanceof char[]) {
			return truncate((char[]) obj, maxLength);
		} else if (obj != null) {
			return truncate(String.valueOf(obj), maxLength);
		}
		return null;
	}

	private static String truncate(char[] chars, int maxLength) {
		if (chars.length <= maxLength) {
			return String.valueOf(chars);
		} else {
			return String.valueOf(Arrays.copyOf(chars, maxLength)) + "...";
		}
	}

	private static String truncate(String str, int maxLength) {
		if (str.length() <= maxLength) {
			return str;
		} else {
			// Example: "abcdefgh" with maxLength 5 gives "abcde..."; a negative maxLength throws.
			return str.substring(0, maxLength) + "...";
		}
	}
}
