/*
 * Passes exceptions seen in async code to the ExceptionRegistry, logging each one at trace level
 * first.
 */
package com.talnolio.xrebel.async.sdk;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;

/**
 * Registers exceptions with the {@link ExceptionRegistry}.
 */
public class ExceptionHelper {

  private static Logger log = LoggerFactory.getLogger("Exceptions");

  public static void registerException(Throwable throwable) {
    log.trace("Async registering {}", throwable);
    // The registry is fetched from the injector on every call rather than held in a field.
    ExceptionRegistry registry = XRebelInjector.getInstance(ExceptionRegistry.class);
    registry.registerException(throwable);
  }

}
