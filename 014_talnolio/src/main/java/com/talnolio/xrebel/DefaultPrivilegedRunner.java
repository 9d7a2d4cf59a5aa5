/*
 * Default PrivilegedRunner, used by Privileged until useUnsecuredRunner swaps it out. Both
 * overloads hand the action straight to AccessController.doPrivileged.
 */
package com.talnolio.xrebel;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class DefaultPrivilegedRunner implements PrivilegedRunner {
	@Override
	public <T> T runPrivileged(PrivilegedAction<T> action) {
		return AccessController.doPrivileged(action);
	}

	@Override
	public <T> T runPrivileged(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
		return AccessController.doPrivileged(action);
	}
}
