/*
 * Runtime exception for fatal failures. Only the message-and-cause constructor appends the cause
 * to the message and logs the new exception at error level when it is created.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

public class XRebelFatalException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final static Logger log = LoggerFactory.getLogger("FatalException");

  public XRebelFatalException(String message, Throwable cause) {
    super(addMessage(message, cause), cause);
    log.error("Threw fatal exception", this);
  }

  private static String addMessage(String message, Throwable cause) {
    // For example, "load failed" with an IOException whose message is "x" becomes "load failed:
    // java.io.IOException: x".
    return cause == null ? message : (message + ": " + cause);
  }

  public XRebelFatalException(String message) {
    super(message);
  }

  public XRebelFatalException(Throwable cause) {
    super(cause);
  }
}
