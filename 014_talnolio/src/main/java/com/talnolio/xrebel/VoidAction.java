/*
 * Action with no arguments and no result, run by Privileged.runVoid. Its run declares no checked
 * exception.
 */
package com.talnolio.xrebel;

public interface VoidAction {
	public void run();
}
