/*
 * Hooks the logbook into standard output and error. initialize registers SystemStreamInstrumentor
 * for java.lang.System at boot. postInitialize, which must come after it, passes the current
 * streams back through setOut and setErr. Failures in either step are only logged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitializable;

@Singleton
public class LogbookCoreModule implements CoreModule, PostInitializable {

	private final static Logger log = LoggerFactory.getLogger("XrLogbook");

	@Inject
	public LogbookCoreModule() {
		//do nothing
	}

	@Override
	public void initialize(BoottimeServices services) {
		try {
			// Looked up by name; if the class is not found, a warning is logged and System is left
			// unprocessed.
			services.addBoottimeCBP(Class.forName("java.lang.System"), new SystemStreamInstrumentor());
		} catch (ClassNotFoundException e) {
			log.warn("Failed to patch java.lang.System", e);
		}
	}

	@Override
	public void postInitialize() {
		try {
			System.setOut(System.out);
			System.setErr(System.err);
		} catch (Exception e) {
			log.warn("Unable to wrap System.out and System.err", e);
		}
	}
}
