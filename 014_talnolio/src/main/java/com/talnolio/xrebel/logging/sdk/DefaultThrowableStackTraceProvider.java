/*
 * Fallback stack trace source that returns the throwable's own getStackTrace result unchanged.
 */
package com.talnolio.xrebel.logging.sdk;

public class DefaultThrowableStackTraceProvider implements ThrowableStackTraceProvider {
    @Override
    public StackTraceElement[] getStackTrace(Throwable throwable) {
        return throwable.getStackTrace();
    }
}
