/*
 * Declares a contract with a single no-argument stop() operation.
 */
package com.talnolio.xrebel.sdk;

public interface StopWatch {

	void stop();
}
