/*
 * Runs privileged actions through the standard AccessController.doPrivileged. It is the runner
 * PrivilegedActions starts with, before it switches to the SecurityController-based runner.
 */
package com.talnolio.xrebel.sdk.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class AccessControllerPrivilegedActionRunner implements PrivilegedActionRunner {

    @Override
    public <T> T runPrivilegedAction(PrivilegedAction<T> action) {
        return AccessController.doPrivileged(action);
    }

    @Override
    public <T> T runPrivilegedExceptionAction(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        return AccessController.doPrivileged(action);
    }

}
