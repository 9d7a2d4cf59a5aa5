/*
 * Shared decoder instances, one per container naming scheme; JspPathResolver applies decode to
 * file and package names, decodeStrict to method names.
 */
package com.talnolio.xrebel;

public interface StringDecoder {

	StringDecoder UNICODE_DECODER = new UnicodeEscapeDecoder();
	StringDecoder UNDERSCORE_HEX_DECODER = new UnderscoreHexDecoder();
	StringDecoder DECIMAL_DECODER = new DecimalEscapeDecoder();
	StringDecoder HEX_DIGIT_DECODER = new HexDigitDecoder();

	String decode(String name);

	String decodeStrict(String name);
}
