/*
 * Console logger that also copies each message to an slf4j Logger. showInConsole prints to the
 * console first, through the parent, then logs the same formatted text and throwable at the
 * matching level: INFO to info, WARNING to warn, ERROR to error.
 */
package com.talnolio.xrebel.sdk.logging.console;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;

public class StandardMirroringConsoleLogger extends StandardConsoleLogger {
  
  private final Logger mirrorLog;
  
  public StandardMirroringConsoleLogger(LoggingStreams streams, String prefix, Logger mirrorLog) {
    super(streams, prefix);
    this.mirrorLog = mirrorLog;
  }

  @Override
  protected void showInConsole(String message, Throwable t, Level level) {
    super.showInConsole(message, t, level);
    
    switch (level) {
      case INFO  : {
        mirrorLog.info(message, t);
        break;
      }
      case WARNING  : {
        mirrorLog.warn(message, t);
        break;
      }
      case ERROR  : {
        mirrorLog.error(message, t);
        break;
      }
    }
  }
}
