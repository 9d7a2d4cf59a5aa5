/*
 * Turns names carrying decimal escapes of the form _NN_ back into characters after dropping every
 * leading underscore; decode and decodeStrict give the same result.
 */
package com.talnolio.xrebel;

public class DecimalEscapeDecoder implements StringDecoder {
	@Override
	public String decode(String name) {
		return unescapeNumeric(name);
	}

	@Override
	public String decodeStrict(String name) {
		return unescapeNumeric(name);
	}

	private String unescapeNumeric(String name) {
		while (name.startsWith("_")) {
			name = name.substring(1);
		}

		int index = 0;
		StringBuilder sb = new StringBuilder();
		while (index < name.length()) {
			char ch = name.charAt(index);
			// An underscore is decoded only when digits follow and another underscore closes them:
			// "a_46_b" becomes "a.b" and scanning resumes after the closing '_', while "a_46" or
			// "a_x" keep the '_' literal and resume at the next character.
			if (ch == '_') {
				StringBuilder digitBuilder = new StringBuilder();
				int lookupIndex = index + 1;
				while (lookupIndex < name.length()) {
					char digit = name.charAt(lookupIndex);
					if ('0' <= digit && digit <= '9') {
						digitBuilder.append(digit);
						lookupIndex++;
					} else {
						break;
					}
				}

				if (digitBuilder.length() > 0) {
					if (lookupIndex < name.length()) {
						char boundary = name.charAt(lookupIndex);
						if (boundary == '_') {
							int digit;
							try {
								digit = Integer.parseInt(digitBuilder.toString());
								sb.append((char) digit);
								index = lookupIndex + 1;
							} catch (NumberFormatException e) {
								sb.append(ch);
								index++;
							}
						} else {
							sb.append(ch);
							index++;
						}
					} else {
						sb.append(ch);
						index++;
					}
				} else {
					sb.append(ch);
					index++;
				}
			} else {
				sb.append(ch);
				index++;
			}
		}
		return sb.toString();
	}
}
