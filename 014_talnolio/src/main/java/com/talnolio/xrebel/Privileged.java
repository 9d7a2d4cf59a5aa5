/*
 * Static entry point that runs actions through one shared PrivilegedRunner. That runner starts as
 * the AccessController-based one and can be switched to the unsecured one. runVoid and
 * runThrowingVoid adapt actions that return nothing. runThrowing carries a supplier's checked
 * exception back out to its caller.
 */
package com.talnolio.xrebel;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class Privileged {
	/**
	 * Volatile, so a swap made by useUnsecuredRunner on one thread is seen by calls on every other
	 * thread.
	 */
	private static volatile PrivilegedRunner runner = new DefaultPrivilegedRunner();

	public static void useUnsecuredRunner() {
		runner = new UnsecuredPrivilegedRunner();
	}

	public static <T> T runPrivileged(PrivilegedAction<T> action) {
		return runner.runPrivileged(action);
	}

	public static void runVoid(final VoidAction action) {
		Privileged.runPrivileged(new PrivilegedAction<Void>() {
			public Void invoke() {
				action.run();
				return null;
			}
			
			public Void run() { return invoke(); }
		});
	}

	public static <T, E extends Exception> T runThrowing(final ThrowingSupplier<T, E> supplier) throws E {
		try {
			return runner.runPrivileged(new PrivilegedExceptionAction<T>() {
				public T run() throws Exception {
					return supplier.get();
				}
			});
		} catch (PrivilegedActionException e) {
			// The runner wraps the supplier's checked exception. Here it is unwrapped and rethrown
			// as the caller's declared type E.
			Exception exception = e.getException();
			try {
				@SuppressWarnings("unchecked")
				E cast = (E) exception;
				throw cast;
			} catch (ClassCastException e1) {
				throw new RuntimeException("Unexpected exception type", exception);
			}
		}
	}

	public static <E extends Exception> void runThrowingVoid(final ThrowingVoidAction<E> action) throws E {
		runThrowing(new ThrowingSupplier<Void, E>() {
			public Void get() throws E {
				action.run();
				return null;
			}
		});
	}
}
