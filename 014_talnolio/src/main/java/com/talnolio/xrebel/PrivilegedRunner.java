/*
 * Strategy for running privileged actions. The second overload reports a checked exception from
 * the action as PrivilegedActionException.
 */
package com.talnolio.xrebel;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface PrivilegedRunner {
	public <T> T runPrivileged(PrivilegedAction<T> action);
	public <T> T runPrivileged(PrivilegedExceptionAction<T> action) throws PrivilegedActionException;
}
