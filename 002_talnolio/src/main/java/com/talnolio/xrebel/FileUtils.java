package com.talnolio.xrebel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Copying, reading and writing whole files, through the bundled commons-io.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Copies the file's contents over the destination, creating its parent directories.
   */
  public static void copy(File source, File destination) throws IOException {
    // Same as copyFile.
    copyFile(source, destination);
  }

  /**
   * Copies the file's contents over the destination, creating its parent directories.
   */
  public static void copyFile(File source, File destination) throws IOException {
    com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils.copyFile(source, destination);
  }

  /**
   * Writes the file's contents to the stream, which is left open.
   */
  public static void copy(File source, OutputStream out) throws IOException {
    com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils.copyFile(source, out);
  }

  public static String readToString(File file, String encoding) throws IOException {
    // Same as readFileToString.
    return readFileToString(file, encoding);
  }

  public static String readFileToString(File file, String encoding) throws IOException {
    // An unknown encoding name throws UnsupportedCharsetException and a null one
    // IllegalArgumentException; neither is an IOException.
    return com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils.readFileToString(file, Charset.forName(encoding));
  }

  /**
   * Writes the bytes as the file's whole content, creating its parent directories.
   */
  public static void writeBytes(File file, byte[] bytes) throws IOException {
    // Replaces any existing content rather than appending.
    com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils.writeByteArrayToFile(file, bytes);
  }
}
