/*
 * Abstracts how privileged actions execute, so PrivilegedActions can swap between the
 * AccessController and SecurityController implementations at runtime.
 */
package com.talnolio.xrebel.sdk.security;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface PrivilegedActionRunner {

    <T> T runPrivilegedAction(PrivilegedAction<T> action);

    <T> T runPrivilegedExceptionAction(PrivilegedExceptionAction<T> action) throws PrivilegedActionException;

}
