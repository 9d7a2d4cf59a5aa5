/*
 * Decodes names where an underscore and a count digit N introduce N hex digits forming one
 * character, and "_0" stands for a literal underscore; every leading underscore is dropped first
 * and both decode methods behave the same.
 */
package com.talnolio.xrebel;

public class HexDigitDecoder implements StringDecoder {
	@Override
	public String decode(String name) {
		return unescapeDigits(name);
	}

	@Override
	public String decodeStrict(String name) {
		return unescapeDigits(name);
	}

	private String unescapeDigits(String name) {
		while (name.startsWith("_")) {
			name = name.substring(1);
		}

		int index = 0;
		StringBuilder sb = new StringBuilder();
		while (index < name.length()) {
			char ch = name.charAt(index);
			if (ch == '_' && index + 1 < name.length()) {
				char digitSym = name.charAt(index + 1);
				if (!Character.isDigit(digitSym)) {
					sb.append(ch);
					index += 1;
					continue;
				}
				int digit = Character.digit(digitSym, 10);
				if (digit > -1) {
					if (digit == 0) {
						sb.append('_');
						index += 2;
					} else if (index + 1 + digit < name.length()) {
						String substr = name.substring(index + 2, index + 2 + digit);
						try {
							int code = Integer.parseInt(substr, 16);
							sb.append((char) code);
						} catch (NumberFormatException nfe) {
							// silent error
						}

						// An unparsable group is still skipped, so it vanishes from the output.
						index += 2 + digit;
					} else {
						sb.append(ch);
						index += 1;
					}
				} else {
					sb.append(ch);
					index += 1;
				}
			} else {
				sb.append(ch);
				index++;
			}
		}
		return sb.toString();
	}
}
