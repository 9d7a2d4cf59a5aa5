/*
 * Encodes bytes as standard Base64 text with '=' padding. A static initializer builds the
 * 64-character alphabet once. It also builds a 128-entry reverse table that maps each alphabet
 * character to its 6-bit value and every other character code to -1.
 */
package com.talnolio.xrebel;

/**
 * Base64 encoder.
 */
class Base64Encoder {

  private static char[] ENCODE_ALPHABET = new char[64];
  private static byte[] DECODE_TABLE;

  static {
    int index = 0;
    for (char c = 'A'; c <= 'Z'; c++) {
      ENCODE_ALPHABET[index++] = c;
    }
    for (char c = 'a'; c <= 'z'; c++) {
      ENCODE_ALPHABET[index++] = c;
    }
    for (char c = '0'; c <= '9'; c++) {
      ENCODE_ALPHABET[index++] = c;
    }
    ENCODE_ALPHABET[index++] = '+';
    ENCODE_ALPHABET[index++] = '/';

    DECODE_TABLE = new byte[128];
    for (int i = 0; i < DECODE_TABLE.length; i++) {
      DECODE_TABLE[i] = -1;
    }
    for (int i = 0; i < 64; i++) {
      DECODE_TABLE[ENCODE_ALPHABET[i]] = (byte)i;
    }
  }

  public static char[] encode(byte[] in) {
    return encode(in, in.length);
  }

  public static char[] encode(byte[] in, int iLen) {
    // oDataLen counts the characters that carry data, and oLen rounds up to whole 4-character
    // groups. For iLen 4, oDataLen is 6 and oLen is 8, so the last two characters become '='.
    int oDataLen = (iLen * 4 + 2) / 3;
    int oLen = ((iLen + 2) / 3) * 4;
    char[] out = new char[oLen];
    int ip = 0;
    int op = 0;
    while (ip < iLen) {
      final int i0 = in[ip++] & 0xff;
      // Missing trailing bytes read as zero, so a short final group still yields four sextets.
      final int i1 = ip < iLen ? in[ip++] & 0xff : 0;
      final int i2 = ip < iLen ? in[ip++] & 0xff : 0;
      final int o0 = i0 >>> 2;
      final int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      final int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
      final int o3 = i2 & 0x3f;
      out[op++] = ENCODE_ALPHABET[o0];
      out[op++] = ENCODE_ALPHABET[o1];
      // Any position at or past oDataLen is padding rather than data.
      out[op] = op < oDataLen ? ENCODE_ALPHABET[o2] : '=';
      op++;
      out[op] = op < oDataLen ? ENCODE_ALPHABET[o3] : '=';
      op++;
    }
    return out;
  }

}
