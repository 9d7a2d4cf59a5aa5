/*
 * Line stream that sends each completed line to its logger at debug level.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

public class DebugLineOutputStream extends LoggingLineOutputStream {
  
  public DebugLineOutputStream(Logger logger) {
    super(logger);
  }
  
  @Override
  protected void writeLine(String str) {
    logger.debug(str);
  }

}
