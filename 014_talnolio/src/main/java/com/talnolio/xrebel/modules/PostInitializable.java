package com.talnolio.xrebel.modules;

/**
 * Core modules can implement this interface to get notified after initialization.
 */
public interface PostInitializable {

	/**
	 * Runs after initialization.
	 */
	void postInitialize();

}
