/*
 * Core module that feeds class loaders into a ClassLoaderRegistry it creates. initialize installs
 * a transformer that hands the defining loader of each class passed to it on to the registry.
 * postInitialize later hands the system class loader to the registry directly.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class ClassLoaderModule implements CoreModule, PostInitializable {
	private final ClassLoaderRegistry registry;

	@Inject
	public ClassLoaderModule(ModuleLoader moduleLoader) {
		registry = new ClassLoaderRegistry(moduleLoader);
	}

	@Override
	public void initialize(BoottimeServices services) {
		services.getInstrumentation().addTransformer(
				new ClassLoaderRegistrationTransformer(registry));
	}

	@Override
	public void postInitialize() {
		registry.registerClassLoader(ClassLoader.getSystemClassLoader());
	}
}
