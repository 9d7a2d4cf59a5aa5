package com.talnolio.xrebel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class which parses query strings.
 */
public class QueryStringParser {

	/** the character array being parsed */
	private char[] input = null;

	/** the current position in the character array */
	private int pos = 0;

	/** the max character position in the character array */
	private int limit = 0;

	/** the position where the current token starts if any */
	private int tokenStart = 0;

	/** the position where the current token ends */
	private int tokenEnd = 0;

	/**
	 * Whether parameter keys are converted to lower case, so that keys can be treated case insensitive.
	 */
	private boolean lowerCaseKeys = false;

	/**
	 * Checks if there are more characters to parse left.
	 */
	private boolean hasMoreChars() {
		// limit is an absolute end index, not a length counted from the offset.
		return pos < limit;
	}

	/**
	 * Returns a <code>String</code> which holds the token.
	 * @param trimQuotes indicates whether to trim quotation chars from beginning and end
	 * @return a <code>String</code>, or <code>null</code> if the token is empty
	 */
	private String extractToken(boolean trimQuotes) {
		// trim whitespace from the end and beginning
		while (tokenStart < tokenEnd && Character.isWhitespace(input[tokenStart]))
			tokenStart++;

		while (tokenEnd > tokenStart && Character.isWhitespace(input[tokenEnd - 1]))
			tokenEnd--;

		// Quotes are stripped only when the token both starts and ends with one and has at least
		// two characters, so a lone quote stays.
		if (trimQuotes) {
			// trim quotes from beginning and end
			if (tokenEnd - tokenStart >= 2 &&
			        input[tokenStart] == '"' && input[tokenEnd - 1] == '"') {
				tokenStart++;
				tokenEnd--;
			}
		}

		String s = null;

		// A token that is empty after trimming yields null, not "".
		if (tokenEnd > tokenStart) {
			s = new String(input, tokenStart, tokenEnd - tokenStart);
		}

		return s;
	}

	/**
	 * Checks if the input set contains a given token.
	 * @param c the token
	 * @param set token set
	 */
	private boolean containsChar(char c, char[] set) {
		boolean result = false;

		for (char elem : set) {
			if (c == elem) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Reads a token until a given character set is detected.
	 * @param match character set
	 * @return a <code>String</code>, or <code>null</code> if the token is empty
	 */
	private String readToken(char[] match) {
		tokenStart = pos;
		tokenEnd = pos;

		// Stops before the matching character without consuming it, so callers can check which
		// delimiter ended the token.
		while (hasMoreChars() && !containsChar(input[pos], match)) {
			tokenEnd++;
			pos++;
		}

		return extractToken(false);
	}

	/**
	 * Reads a quoted token (double quotes) until a given character set is detected.
	 * @param match character set
	 * @return a <code>String</code>, or <code>null</code> if the token is empty
	 */
	private String readQuotedToken(char[] match) {
		tokenStart = pos;
		tokenEnd = pos;

		boolean inQuotes = false;
		boolean escaped = false;

		while (hasMoreChars()) {
			char c = input[pos];

			// Separators inside double quotes do not end the value.
			if (!inQuotes && containsChar(c, match))
				break;

			if (!escaped && c == '"')
				inQuotes = !inQuotes;

			// A backslash escapes only the next character, so in \\" the quote still toggles
			// quoting.
			escaped = !escaped && c == '\\';
			tokenEnd++;
			pos++;
		}

		return extractToken(true);
	}

	/**
	 * Set true if keys of the parsed parameters should be lower case formatted (the <code>Map</code> key becomes case
	 * insensitive).
	 * @param lowerCaseKeys whether or not to format keys in the lower case
	 */
	public void setLowerCaseKeys(boolean lowerCaseKeys) {
		this.lowerCaseKeys = lowerCaseKeys;
	}

	/**
	 * Parses a given string with an unknown separator.
	 * @param str String to be parsed.
	 * @param separators possible separators for the query fields
	 * @return a <code>Map</code>, which keys and values are Strings.
	 */
	public Map<String, String> parseWithSeparators(String str, char[] separators) {
		if (separators == null || separators.length == 0)
			return new HashMap<String, String>();

		// we guess iteratively which separator is used in the par string
		char separator = separators[0];

		if (str != null) {
			// Chooses whichever separator appears first in the string; with none present, the
			// first listed separator is used.
			int index = str.length();
			for (char c : separators) {
				int tmp = str.indexOf(c);
				if (tmp != -1 && tmp < index) {
					index = tmp;
					separator = c;
				}
			}
		}

		return parseWithSeparator(str, separator);
	}

	/**
	 * Parses a given string which is formatted as an encoded HTTP request with a given separator character
	 * @param par_str String to be parsed.
	 * @param separator char which should be used as the separator while parsing the <code>par_str</code>.
	 * @return a <code>Map</code>, which keys and values are Strings.
	 */
	public Map<String, String> parseWithSeparator(String par_str, char separator) {
		if (par_str == null) {
			return new HashMap<String, String>();
		}

		return parseChars(par_str.toCharArray(), separator);
	}

	/**
	 * Parses an array of characters which is formatted as an encoded HTTP request with a given separator character.
	 * @param par_arr array which contains parameters as a string
	 * @param separator char which should be used as the separator while parsing the <code>par_str</code>.
	 * @return a <code>Map</code>, which keys and values are Strings.
	 */
	public Map<String, String> parseChars(char[] par_arr, char separator) {
		if (par_arr == null) {
			return new HashMap<String, String>();
		}

		return parseParams(par_arr, 0, par_arr.length, separator);
	}

	/**
	 * Parses an array of characters which is formatted as an encoded HTTP request with a given separator character.
	 * @param par_arr array which contains parameters as a string
	 * @param offset starting offset of the parameters in the array
	 * @param count end position (exclusive) of the parameters in the array
	 * @param separator char which should be used as the separator while parsing the <code>par_str</code>.
	 * @return a <code>Map</code>, which keys and values are Strings
	 */
	public Map<String, String> parseParams(char[] par_arr, int offset, int count, char separator) {
		if (par_arr == null) {
			return new HashMap<String, String>();
		}

		Map<String, String> parMap = new HashMap<String, String>();

		// prepare
		input = par_arr;
		pos = offset;
		// count is an exclusive end position: parseParams(arr, 2, 5, '&') reads arr[2] through
		// arr[4].
		limit = count;

		String valueStr = null;
		String token = null;

		// parse
		while (hasMoreChars()) {
			// read key
			String key = readToken(new char[] { '=', separator });
			// A key with no '=' is stored with a null value, and a key repeated later overwrites
			// the earlier entry.
			valueStr = null;

			// read value
			if (hasMoreChars() && input[pos] == '=') {
				// skip '='
				pos++;

				token = readQuotedToken(new char[] { separator });

				if (token != null) {
					try {
						// Only values are decoded; keys are kept as written.
						valueStr = URLDecoder.decode(token, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						// keep the undecoded value
						valueStr = token;
					}
				}
			}

			// skip separator
			if (hasMoreChars() && input[pos] == separator) {
				pos++;
			}

			// Empty keys, such as in "=x" or "&&", are dropped.
			if (key != null && key.length() > 0) {
				if (lowerCaseKeys)
					key = key.toLowerCase(Locale.ENGLISH);

				parMap.put(key, valueStr);
			}
		}

		return parMap;
	}
}
