/*
 * Decodes quoted-printable bytes into out: "_" becomes a space, "=XY" becomes the byte with hex
 * value XY, "=\r\n" is a soft line break that writes nothing, and every other byte is copied
 * unchanged. Malformed input throws IOException instead of producing partial guesses.
 */
package com.talnolio.xrebel;

import java.io.IOException;
import java.io.OutputStream;

final class QuotedPrintableDecoder {
	public static int decode(byte[] target, OutputStream out) throws IOException {
		int ptr = 0;
		final int limit = ptr + target.length;
		int len = 0;
		while (ptr < limit) {
			byte b = target[ptr++];
			if (b == '_') {// space exception
				out.write(' ');
				continue;
			}

			if (b != '=') {
				out.write(b);
				len++;
				continue;
			}

			// After "=", two more bytes are needed; input ending in "=4" leaves ptr + 1 equal to
			// limit and throws.
			if (ptr + 1 >= limit) {
				throw new IOException("Invalid quoted printable encoding; truncated escape sequence");
			}

			byte upper = target[ptr++];
			byte lower = target[ptr++];

			// Soft line break
			if (upper == '\r') {
				if (lower != '\n') {
					throw new IOException("Invalid quoted printable encoding; CR must be followed by LF");
				}
			} else {
				// Example "=3D": upper 3 and lower 13 give (3 << 4) | 13 = 61.
				int value = (parseHexDigit(upper) << 4) | (parseHexDigit(lower));
				out.write(value);
				len++;
			}
		}

		return len;
	}

	private static int parseHexDigit(byte hex) throws IOException {
		// Character.digit accepts both upper- and lower-case hex letters, so "=3d" and "=3D"
		// decode alike.
		int value = Character.digit((char) hex, 16);
		if (value == -1) {
			throw new IOException("Invalid quoted printable encoding: not a valid hex digit: " + hex);
		}
		return value;
	}
}
