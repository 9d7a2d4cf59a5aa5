/*
 * Action without a result whose run may throw the checked exception E.
 */
package com.talnolio.xrebel;

public interface ThrowingVoidAction<E extends Exception> {
	public void run() throws E;
}
