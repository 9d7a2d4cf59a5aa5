/*
 * Singleton that passes each class loader given to urlAdded on to the ModuleLoader, which
 * initializes it.
 */
package com.talnolio.xrebel.sdk.clint.grails;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class ModuleLoaderHelper {
	private final ModuleLoader moduleLoader;

	@Inject
	public ModuleLoaderHelper(ModuleLoader moduleLoader) {
		this.moduleLoader = moduleLoader;
	}

	public void urlAdded(ClassLoader cl) {
		moduleLoader.initializeClassLoader(cl);
	}
}
