/*
 * Observes class loading without rewriting. It turns the slash-separated class name into dotted
 * form, asks FrameworkRegistry for a matching framework symbol and records any hit with the
 * detection service. It returns null on every path, and an exception while recording is logged as
 * a warning rather than propagated.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;

@Singleton
public class FrameworkDetectionProcessor implements BytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("DetectFramework");

	private final FrameworkDetectionService detectionService;

	@Inject
	public FrameworkDetectionProcessor(FrameworkDetectionService detectionService) {
		this.detectionService = detectionService;
	}

	@Override
	public byte[] process(ClassLoader loader, String name, byte[] bytecode) {
		if (name == null) {
			return null;
		}
		name = name.replace('/', '.');
		String framework = FrameworkRegistry.detectFramework(name);
		if (framework != null) {
			try {
				detectionService.recordFramework(framework);
			} catch (Exception e) {
				log.warn("Unable to process class {} because of {}", name, e);
			}
		}
		return null;
	}

}
