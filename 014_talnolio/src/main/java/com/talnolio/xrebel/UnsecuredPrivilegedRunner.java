/*
 * Runner installed by Privileged.useUnsecuredRunner. Both overloads pass the action to
 * SecurityController.doWithoutSecurityManager instead of AccessController.doPrivileged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.SecurityController;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class UnsecuredPrivilegedRunner implements PrivilegedRunner {
	@Override
	public <T> T runPrivileged(PrivilegedAction<T> action) {
		return SecurityController.doWithoutSecurityManager(action);
	}

	@Override
	public <T> T runPrivileged(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
		return SecurityController.doWithoutSecurityManager(action);
	}
}
