package com.talnolio.xrebel.modules;

/**
 * Interface for core modules that finish part of their initialization lazily.
 */
public interface LazyInitializable {

	/**
	 * Completes the part of setup that runs later than initialize.
	 */
	void lazyInitialize();

}
