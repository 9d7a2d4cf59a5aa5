/*
 * Factory for line streams that all write to one logger, at trace or debug level; each call
 * returns a new stream with its own buffer. create() names the logger with whatever
 * CallerClassNames.resolveClassName(null, 1) returns.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

public class LineOutputStreams {

  private final Logger logger;
  
  private LineOutputStreams(Logger logger) {
    this.logger = logger;
  }

  public static LineOutputStreams of(Logger logger) {
    return new LineOutputStreams(logger);
  }
  
  public static LineOutputStreams create() {
    return of(LoggerFactory.getLogger(CallerClassNames.resolveClassName(null, 1)));
  }
  
  public LoggingLineOutputStream traceStream() {
    return new TraceLineOutputStream(logger);
  }
  
  public LoggingLineOutputStream debugStream() {
    return new DebugLineOutputStream(logger);
  }  
}
