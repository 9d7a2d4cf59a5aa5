/*
 * Appends one line to a file for each call, holding a timestamp, url, action and property
 * separated by tabs and ending with the platform line separator.
 */
package com.talnolio.xrebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AuditLogWriter {

  private final File file;
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public AuditLogWriter(File file) {
    this.file = file;
  }

  public void append(String url, String action, String property) throws IOException {
    PrintWriter w = null;
    try {
      // The file is opened in append mode as UTF-8 on every call and closed in finally, so no
      // handle is kept between calls.
      w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
      w.printf("%s\t%s\t%s\t%s%n", dateFormat.format(new Date()), url, action, property);
    } finally {
      StreamUtils.close(w);
    }
  }
}
