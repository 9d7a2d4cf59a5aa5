/*
 * Writes a trace log entry, then hands the throwable to ExceptionRegistry.registerException; it
 * keeps no state of its own.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.exceptions.ExceptionRegistry;

public class ExceptionHelper {

  private static Logger log = LoggerFactory.getLogger("Exceptions");

  public static void registerException(Throwable e) {
    log.trace("Async registering {}", e);

    ExceptionRegistry.registerException(e);
  }
}
