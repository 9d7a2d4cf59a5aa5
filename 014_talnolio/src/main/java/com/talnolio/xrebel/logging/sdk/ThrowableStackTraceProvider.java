package com.talnolio.xrebel.logging.sdk;

/**
 * Provides the stack trace of a throwable.
 * 
 * <p>An implementation of this interface can be registered to replace the default one. Method {@link #getStackTrace(Throwable)} will be called for each printed throwable.
 */
public interface ThrowableStackTraceProvider {
    /**
     * Called once per throwable in a printed cause chain, so it should not fail on nested causes.
     */
    StackTraceElement[] getStackTrace(Throwable throwable);
}
