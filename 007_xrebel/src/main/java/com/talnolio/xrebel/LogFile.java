package com.talnolio.xrebel;

import java.io.File;
import java.util.Date;

/**
 * A file that log is written to.
 */
public class LogFile {

  /**
   * The file handle.
   */
  public final File file;

  /**
   * File length.
   */
  public final long length;

  /**
   * Last modified timestamp.
   */
  public final long lastModified;

  /**
   * The log header.
   */
  public final LogHeader header;

  /**
   * Whether or not header is enabled for this log.
   */
  public final boolean headerEnabled;

  /**
   * Constructor.
   * @param file Log file.
   * @param header Header of the log file.
   */
  public LogFile(File file, LogHeader header) {
    // Public construction always enables the header.
    this(file, header, true);
  }

    /**
   * Constructor.
   * @param file Log file.
   * @param header Header of the log file.
   * @param headerEnabled Whether header is enabled for this log.
   */
  private LogFile(File file, LogHeader header, boolean headerEnabled) {
    this.file = file;
    // Length and modification time are read once here, so they stay a snapshot even if the file
    // keeps growing.
    this.length = file.length();
    this.lastModified = file.lastModified();
    this.header = header;
    this.headerEnabled = headerEnabled;
  }

  @Override
  public String toString() {
    // TIMESTAMP_FORMAT has no time zone set here, so the output follows whatever zone
    // DateFormatter uses by default.
    return "Log File {file=" + this.file.getName() + "; length=" + this.length + "; lastModified=" + RebelLogger.TIMESTAMP_FORMAT.format(new Date(this.lastModified)) + "}";
  }

  public File getFile() {
    return file;
  }
}
