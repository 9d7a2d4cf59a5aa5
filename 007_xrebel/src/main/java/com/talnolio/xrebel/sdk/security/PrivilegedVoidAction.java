/*
 * Privileged action with no result and no checked exception.
 */
package com.talnolio.xrebel.sdk.security;

public interface PrivilegedVoidAction {
    void run();
}
