/*
 * In strict mode the first "_005f" group, or failing that the first unparsable underscore, becomes
 * ':' exactly once; all later groups are decoded as ordinary four-digit hex characters.
 */
package com.talnolio.xrebel;

/**
 * Decodes sequences like _0061 back to the substituted symbols.
 */
public class UnicodeEscapeDecoder implements StringDecoder {

	@Override
	public String decode(String name) {
		return unescape(name, false);
	}

	@Override
	public String decodeStrict(String name) {
		return unescape(name, true);
	}

	private String unescape(String name, boolean isStrict) {
		int index = 0;
		StringBuilder sb = new StringBuilder();
		boolean underscoreEscapingPossible = true;
		while (index < name.length()) {
			char ch = name.charAt(index);
			// A group is decoded only if at least one character follows it, so "ab_0041" stays
			// unchanged since 2 + 5 is not below 7.
			if (ch == '_' && index + 5 < name.length()) {
				String substr = name.substring(index + 1, index + 5);
				if (underscoreEscapingPossible && isStrict && substr.equals("005f")) {
					underscoreEscapingPossible = false;
					sb.append(":");
					index += 5;
				} else {
					try {
						int code = Integer.parseInt(substr, 16);
						sb.append((char) code);
						index += 5;
					} catch (NumberFormatException nfe) {
						if (ch == '_' && underscoreEscapingPossible && isStrict) {
							underscoreEscapingPossible = false;
							sb.append(':');
							index++;
						} else {
							sb.append(ch);
							index++;
						}
					}
				}
			} else {
				sb.append(ch);
				index++;
			}
		}
		return sb.toString();
	}
}
