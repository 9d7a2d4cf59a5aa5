/*
 * Tells whether the current thread's name is contained in the fixed reporter thread name.
 */
package com.talnolio.xrebel.logging.sdk;

public class BugsnagThreadIdentifier {
    public static final String THREAD_NAME = "xrebel-error-reporter";

    public static boolean isBugsnagThread() {
        return THREAD_NAME.contains(Thread.currentThread().getName());
    }
}
