/*
 * Privileged action that returns a value and declares its own checked exception.
 */
package com.talnolio.xrebel.sdk.security;

public interface PrivilegedTypedExceptionAction<T, E extends Exception> {
    T run() throws E;
}
