/*
 * Line stream that sends each completed line to its logger at trace level.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

public class TraceLineOutputStream extends LoggingLineOutputStream {

  public TraceLineOutputStream(Logger logger) {
    super(logger);
  }

  @Override
  protected void writeLine(String str) {
    logger.trace(str);
  }

}
