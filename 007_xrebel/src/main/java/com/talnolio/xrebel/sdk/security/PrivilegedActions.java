/*
 * Sends every privileged action through one swappable PrivilegedActionRunner held in a static
 * field. It starts with the AccessController-based runner and switches to the
 * SecurityController-based one once securityManagerHasBeenPatched is called. The void and
 * typed-exception variants wrap their action in a value-returning one and funnel into the two core
 * methods, so all callers share whichever runner is current.
 */
package com.talnolio.xrebel.sdk.security;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A common entry point for privileged actions and exception handling code used for working
 * with security manager.
 *
 * PrivilegedActionRunner instance used for executing actions is decided once security manager has been verified
 * being bypassed.
 */
public class PrivilegedActions {

    /**
     * Volatile, so a swap made on one thread is seen by later calls on every other thread.
     */
    private static volatile PrivilegedActionRunner runner = new AccessControllerPrivilegedActionRunner();

    /**
     * Called when security manager has been patched/bypassed.
     */
    public static void securityManagerHasBeenPatched() {
        runner = new SecurityControllerPrivilegedActionRunner();
    }

    public static <T> T run(PrivilegedAction<T> action) {
        return runner.runPrivilegedAction(action);
    }

    /**
     * Adapts a void action to the value-returning path; the wrapped result is always null.
     */
    public static void run(final PrivilegedVoidAction action) {
        run(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                action.run();
                return null;
            }
        });
    }

    public static <T, E extends Exception> T runWithCheckedException(
            final PrivilegedTypedExceptionAction<T, E> action) throws E {
        try {
            return runner.runPrivilegedExceptionAction(new PrivilegedExceptionAction<T>() {
                @Override
                public T run() throws Exception {
                    return action.run();
                }
            });
        } catch (PrivilegedActionException e) {
            // A checked exception thrown by the action arrives wrapped in
            // PrivilegedActionException; it is unwrapped here and rethrown, so callers see the
            // action's own exception rather than the wrapper.
            Exception exception = e.getException();
            try {
                throw (E) exception;
            } catch (ClassCastException e1) {
                throw new RuntimeException("Unexpected exception type", exception);
            }
        }
    }

    /**
     * Adapts a void throwing action onto the typed path above, so it gets the same unwrapping of
     * checked exceptions.
     */
    public static <E extends Exception> void runWithCheckedException(
            final PrivilegedVoidTypedExceptionAction<E> action) throws E {
        runWithCheckedException(new PrivilegedTypedExceptionAction<Void, E>() {
            @Override
            public Void run() throws E {
                action.run();
                return null;
            }
        });
    }
}
