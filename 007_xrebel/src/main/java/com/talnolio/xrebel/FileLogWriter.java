/*
 * Appends one line per call to the file. The file is opened in append mode with UTF-8 encoding and
 * closed again in the finally block, so no handle stays open between calls. Each line holds the
 * local time, level, category and message, separated by tabs.
 */
package com.talnolio.xrebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped, tab-separated lines to a file.
 */
public class FileLogWriter {

  private final File file;
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public FileLogWriter(File file) {
    this.file = file;
  }

  public void write(String level, String category, String message) throws IOException {
    PrintWriter out = null;
    try {
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
      // %n writes the platform line separator, so line endings depend on the host OS.
      out.printf("%s\t%s\t%s\t%s%n", dateFormat.format(new Date()), level, category, message);
    } finally {
      StreamUtils.closeQuietly(out);
    }
  }
}
