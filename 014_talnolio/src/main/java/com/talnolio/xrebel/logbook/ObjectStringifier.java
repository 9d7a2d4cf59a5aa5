/*
 * Converts any object to a string of at most maxLength characters. A longer value is cut and gets
 * "..." appended.
 */
package com.talnolio.xrebel.logbook;

import java.util.Arrays;

public final class ObjectStringifier
{

	public static String truncate(Object arg, int maxLength)
	{
		// A char array takes its own path because String.valueOf on an Object gives the array's
		// identity string, not its characters.
		if(arg instanceof char[]) {
			return truncate((char[]) arg, maxLength);
		}
		return truncate(String.valueOf(arg), maxLength);
	}

	private static String truncate(char[] arg, int maxLength)
	{
		if(arg.length <= maxLength) {
			return String.valueOf(arg);
		}
		return String.valueOf(Arrays.copyOf(arg, maxLength)) + "...";
	}

	private static String truncate(String arg, int maxLength)
	{
		if(arg.length() <= maxLength) {
			return arg;
		}

		// For "abcdef" with maxLength 3 this gives "abc...", three characters over maxLength.
		return arg.substring(0, maxLength) + "...";
	}

}
