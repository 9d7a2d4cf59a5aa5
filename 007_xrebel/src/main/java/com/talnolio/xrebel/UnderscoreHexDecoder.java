/*
 * Decodes _XX_ groups of two hex digits into characters after dropping one leading underscore;
 * decodeStrict also turns the first underscore left undecoded into ':'.
 */
package com.talnolio.xrebel;

public class UnderscoreHexDecoder implements StringDecoder {
	@Override
	public String decode(String name) {
		return unescape(name, false);
	}

	@Override
	public String decodeStrict(String name) {
		return unescape(name, true);
	}

	private String unescape(String name, boolean isStrict) {
		if (name.startsWith("_")) {
			name = name.substring(1);
		}

		int index = 0;
		StringBuilder sb = new StringBuilder();
		boolean underscoreEscapingPossible = true;
		while (index < name.length()) {
			char ch = name.charAt(index);
			// A group needs at least one character after its closing '_': "a_2e_b" becomes "a.b",
			// but "a_2e_" is copied as is, and a non-hex pair falls through to the literal path.
			if (ch == '_' && index + 4 < name.length() && name.charAt(index + 3) == '_') {
				String substr = name.substring(index + 1, index + 3);
				try {
					int code = Integer.parseInt(substr, 16);
					sb.append((char) code);
					index += 4;
					continue;
				} catch (NumberFormatException nfe) {
					// we will try and fix it below
				}
			}

			if (ch == '_' && underscoreEscapingPossible && isStrict) {
				underscoreEscapingPossible = false;
				sb.append(':');
				index++;
			} else {
				sb.append(ch);
				index++;
			}
		}
		return sb.toString();
	}
}
