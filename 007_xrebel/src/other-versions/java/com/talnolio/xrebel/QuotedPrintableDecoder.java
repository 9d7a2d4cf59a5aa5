/*
 * Decodes quoted-printable bytes into a stream: '_' becomes a space, '=' plus two hex digits
 * becomes one byte, '=' CR LF is a soft line break, other bytes pass through.
 */
package com.talnolio.xrebel;

import java.io.IOException;
import java.io.OutputStream;

final class QuotedPrintableDecoder {

    /**
     * Returns the count of bytes written, except that spaces produced from underscores are written
     * but not counted.
     */
    public static int decode(byte[] data, OutputStream out) throws IOException {
        int bytesDecoded = 0;

        int index = 0;
        int end = index + data.length;
        while (index < end) {
            byte ch = data[index++];
            if (ch == '_') {
                out.write(' ');
            } else if (ch == '=') {
                // '=' must be followed by two more bytes.
                if (index + 1 >= end) {
                    throw new IOException("Invalid quoted printable encoding; truncated escape sequence");
                }

                byte b1 = data[index++];
                byte b2 = data[index++];

                if ((b1 == '\r')) {
                    if (b2 != '\n') {
                        throw new IOException("Invalid quoted printable encoding; CR must be followed by LF");
                    }
                    // soft line break, produces no output
                } else {
                    // two hex digits encode one byte
                    int c1 = hexValue(b1);
                    int c2 = hexValue(b2);
                    // For "=4A", b1 '4' gives 4 and b2 'A' gives 10, so (4 << 4) + 10 = 74.
                    int decoded = (c1 << 4) + c2;

                    out.write(decoded);
                    ++bytesDecoded;
                }
            } else {
                out.write(ch);
                ++bytesDecoded;
            }
        }

        return bytesDecoded;
    }

    private static int hexValue(byte b) throws IOException {
        // Character.digit accepts upper- and lower-case hex digits and returns -1 for anything
        // else, which becomes an IOException naming the byte value.
        int result = Character.digit((char) b, 16);
        if (result == -1) {
            throw new IOException("Invalid quoted printable encoding: not a valid hex digit: " + b);
        }
        return result;
    }
}
