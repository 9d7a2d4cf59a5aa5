package com.talnolio.xrebel.bundled.org.apache.commons.codec.binary;

import java.io.UnsupportedEncodingException;

/**
 * Helper methods for converting between strings and byte arrays.
 */
public class c {

    /**
     * Returns the given string as an UTF-8 byte array.
     *
     * @param str
     *            String
     * @return the given string as an UTF-8 byte array.
     */
    public static byte[] a(String str) {
        // Throws IllegalStateException only if UTF-8 is unsupported, which every Java platform is
        // required to support.
        return a(str, "UTF-8");
    }

    /**
     * Returns the given string encoded with the named charset.
     * 
     * @param str
     *            String
     * @param charsetName
     *            The name of a required {@link java.nio.charset.Charset}
     * @return the encoded bytes, or null if the string is null.
     * @throws IllegalStateException
     *            if the charset is not supported
     */
    public static byte[] a(String str, String charsetName) {
        if (str == null) {
            return null;
        }
        try {
            return str.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw a(charsetName, e);
        }
    }

    /**
     * The charset name is put first in the message so the failing encoding is visible without the
     * cause.
     */
    private static IllegalStateException a(String charsetName, UnsupportedEncodingException e) {
        return new IllegalStateException(charsetName + ": " + e);
    }

    /**
     * Constructs a new String given the byte array and the character set charsetName.
     *
     * @param bytes
     *            The bytes to construct the String from.
     * @param charsetName
     *            The character set's name.
     * @return A new String (not internalized).
     */
    public static String a(byte[] bytes, String charsetName) {
        // Null input passes through as null instead of throwing.
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw a(charsetName, e);
        }
    }

    /**
     * Constructs a new String given the byte array decoded as UTF-8.
     *
     * @param bytes
     *            The bytes to construct the String from.
     * @return A new String (not internalized).
     */
    public static String a(byte[] bytes) {
        return a(bytes, "UTF-8");
    }

}
