/*
 * Holds the logger that subclasses' writeLine implementations send completed lines to.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

public abstract class LoggingLineOutputStream extends LineOutputStream {
  protected final Logger logger;


  public LoggingLineOutputStream(Logger logger) {
    this.logger = logger;
  }

}
