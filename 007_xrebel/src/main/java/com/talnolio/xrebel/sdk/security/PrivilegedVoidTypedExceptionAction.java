/*
 * Privileged action with no result that declares a checked exception.
 */
package com.talnolio.xrebel.sdk.security;

public interface PrivilegedVoidTypedExceptionAction<E extends Exception> {
    void run() throws E;
}
