/*
 * Supplier whose get may throw the checked exception type E.
 */
package com.talnolio.xrebel;

public interface ThrowingSupplier<T, E extends Exception> {
	public T get() throws E;
}
