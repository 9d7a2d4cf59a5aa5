package org.zeroturnaround.javarebel.preferences;

import java.io.UnsupportedEncodingException;

/**
 * Values are stored as text in Preferences.STORE_ENCODING, so a number or flag written with put as
 * a string reads back through the typed getters. Null stays null both ways.
 */
class PreferenceConverter {

  static byte[] encodeString(String value) {
    try {
      return (value == null) ? null : value.getBytes(Preferences.STORE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      // Only reached if STORE_ENCODING names a charset the platform lacks.
      throw new IllegalStateException(e);
    }
  }

  static String decodeString(byte[] value) {
    try {
      return (value == null) ? null : new String(value, Preferences.STORE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] encodeInt(int value) {
    return encodeString(Integer.toString(value));
  }

  static Integer decodeInt(byte[] value) {
    // Stored text that is not a number throws NumberFormatException here.
    return (value == null) ? null : Integer.valueOf(decodeString(value));
  }

  static byte[] encodeLong(long value) {
    return encodeString(Long.toString(value));
  }

  static Long decodeLong(byte[] value) {
    return (value == null) ? null : Long.valueOf(decodeString(value));
  }

  static byte[] encodeBool(boolean value) {
    return encodeString(Boolean.toString(value));
  }

  static Boolean decodeBool(byte[] value) {
    // Any text but true, in any case, decodes as false.
    return (value == null) ? null : Boolean.valueOf(decodeString(value));
  }
}
