/*
 * Reports whether the current thread's name occurs within the fixed reporter thread name.
 */
package com.talnolio.xrebel.sdk.logging;

public class BugsnagThreadIdentifier {
    // Constants
    public static final String THREAD_NAME = "xrebel-error-reporter";

    public static boolean isBugsnagThread() {
        return THREAD_NAME.contains(Thread.currentThread().getName());
    }
}
