package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class will take the sub-process's output and log it with using the calling main process.
 *
 */
public class SubProcessLogger extends Thread {

  private final Logger log;
  private final InputStream output;

  SubProcessLogger(Process subProcess, Logger log) {
    this.output = subProcess.getInputStream();
    this.log = log;
  }

  @Override
  public void run() {
    try {
      // The child's merged stdout and stderr are decoded as UTF-8 and logged line by line until
      // the stream ends.
      BufferedReader r = new BufferedReader(new InputStreamReader(output, "UTF-8"));
      String line;
      while ((line = r.readLine()) != null) {
        log.info(line);
      }
    } catch (IOException e) {
      log.error("SubProcessLogger failed", e);
    }
  }
}
