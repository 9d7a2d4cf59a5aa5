/*
 * Forwards a throwable from asynchronous code to the ExceptionRegistry, logging it at trace level
 * first.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.exceptions.ExceptionRegistry;

/**
 * Registers exception via ExceptionRegistry
 */
public class ExceptionHelper {
    private static Logger log = LoggerFactory.getLogger("Exceptions");

    /**
     * Registers an exception via an instance of ExceptionRegistry
     */
    public static void registerException(Throwable th) {
        log.trace("Async registering {}", th);
        // The registry is looked up through XRebelInjector on every call instead of being cached.
        XRebelInjector.getInstance(ExceptionRegistry.class).registerException(th);
    }
}
