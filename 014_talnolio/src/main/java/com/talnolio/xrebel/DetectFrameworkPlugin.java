/*
 * Plugin module for the DETECT_FRAMEWORK type; it ties DetectFrameworkModule to the core and binds
 * the store, service and processor that module depends on.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class DetectFrameworkPlugin extends XRebelPluginModule {

	public DetectFrameworkPlugin() {
		super(XRebelPluginType.DETECT_FRAMEWORK);
	}

	@Override
	protected void configure() {
		bindToCoreModule(DetectFrameworkModule.class);

		bind(ReportedFrameworksStore.class);
		bind(FrameworkDetectionService.class);
		bind(FrameworkDetectionProcessor.class);
	}

}
