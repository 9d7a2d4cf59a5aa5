/*
 * Runs privileged actions through SecurityController.doWithoutSecurityManager instead of
 * AccessController. PrivilegedActions installs this runner in place of the default one when
 * securityManagerHasBeenPatched is called.
 */
package com.talnolio.xrebel.sdk.security;

import com.talnolio.xrebel.sdk.SecurityController;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class SecurityControllerPrivilegedActionRunner implements PrivilegedActionRunner {

    @Override
    public <T> T runPrivilegedAction(PrivilegedAction<T> action) {
        return SecurityController.doWithoutSecurityManager(action);
    }

    @Override
    public <T> T runPrivilegedExceptionAction(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        return SecurityController.doWithoutSecurityManager(action);
    }

}
