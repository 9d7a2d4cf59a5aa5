/*
 * Routes stack trace lookups to an injected ThrowableStackTraceProvider through a static method.
 * Building the singleton stores it in a static field. After that, getStackTrace uses the injected
 * provider, or the default one when none was bound. Before any instance exists, it falls back to
 * the throwable's own trace.
 */
package com.talnolio.xrebel.logging.sdk;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

@Singleton
public class NonRegisteringStackTraceProvider {
    private final ThrowableStackTraceProvider stackTraceProvider;
    private static volatile NonRegisteringStackTraceProvider instance;

    @Inject
    public NonRegisteringStackTraceProvider(Optional<ThrowableStackTraceProvider> stackTraceProvider) {
        this.stackTraceProvider = stackTraceProvider.or(new DefaultThrowableStackTraceProvider());
        instance = this;
    }

    public static StackTraceElement[] getStackTrace(Throwable throwable) {
        if (instance != null) {
            return instance.stackTraceProvider.getStackTrace(throwable);
        } else {
            return throwable.getStackTrace();
        }
    }
}
