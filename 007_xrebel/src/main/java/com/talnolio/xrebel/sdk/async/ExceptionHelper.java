/*
 * Logs a throwable from an async path at trace level, then passes it to
 * ExceptionRegistry.registerException.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.exceptions.ExceptionRegistry;

public class ExceptionHelper {

  private static Logger log = LoggerFactory.getLogger("Exceptions");

  public static void registerException(Throwable t) {
    log.trace("Async registering {}", t);
    ExceptionRegistry.registerException(t);
  }
}
