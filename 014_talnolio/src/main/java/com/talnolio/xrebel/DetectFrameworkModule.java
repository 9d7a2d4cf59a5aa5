/*
 * Wires framework detection into startup. During initialization the injected processor is
 * registered to see every loaded class, and after initialization the detection service starts its
 * periodic reports. Both are singletons sharing one FrameworkDetectionService, so classes seen by
 * the processor feed the scheduled reports.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitializable;

@Singleton
public class DetectFrameworkModule implements CoreModule, PostInitializable {

	private final FrameworkDetectionProcessor processor;
	private final FrameworkDetectionService detectionService;

	@Inject
	public DetectFrameworkModule(FrameworkDetectionProcessor processor, FrameworkDetectionService detectionService) {
		this.processor = processor;
		this.detectionService = detectionService;
	}

	@Override
	public void initialize(BoottimeServices boottimeServices) {
		boottimeServices.addCBPForAllClasses(processor);
	}

	@Override
	public void postInitialize() {
		detectionService.scheduleDetection();
	}

}
