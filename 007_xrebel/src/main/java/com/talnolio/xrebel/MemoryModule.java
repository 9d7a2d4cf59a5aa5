/*
 * Registers one class processor for every loaded class, built from blacklist patterns that the
 * injected MemoryBlacklistLoader reads at boot time. If loading throws IOException, the error is
 * logged and initialize returns without registering any processor.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.io.IOException;
import java.util.List;

@Singleton
public class MemoryModule implements CoreModule {

	private static final Logger log = LoggerFactory.getLogger("Memory");

	/**
	 * Set once through the constructor and used only in initialize.
	 */
	private MemoryBlacklistLoader blacklistLoader;

	@Inject
	public MemoryModule(MemoryBlacklistLoader blacklistLoader) {
		this.blacklistLoader = blacklistLoader;
	}

	@Override
	public void initialize(BoottimeServices services) {
		try {
			List blacklistPatterns = blacklistLoader.load();
			services.addCBPForAllClasses(new MemoryBlacklistTransform(blacklistPatterns));
		} catch (IOException e) {
			log.error("Unable to load memory-blacklist, will use default values", e);
		}
	}

}
