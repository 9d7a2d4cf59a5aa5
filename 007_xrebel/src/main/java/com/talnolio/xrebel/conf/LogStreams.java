/*
 * Exposes a product name, its output and error print streams, and its log file.
 */
package com.talnolio.xrebel.conf;

import java.io.File;
import java.io.PrintStream;

public interface LogStreams {
  String getProductName();

  PrintStream getOutStream();

  PrintStream getErrStream();

  File getLogFile();
}
