/*
 * Turns on the framework-specific request-mapping discoverers that configuration selects. The
 * constructor keeps the property reader from the injected configuration. initialize then checks
 * one boolean property per framework and, for each enabled one, creates the discoverer
 * reflectively and hands it the same boot-time services. Spring MVC, Jersey, RESTEasy, Struts,
 * Vaadin and CXF run unless disabled; servlet discovery runs only when enabled.
 */
package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.reqint.mappings.cxf.CXFMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.jersey.JerseyMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.resteasy.RESTEasyMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.servlet.ServletMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.springmvc.SpringMvcMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.struts.StrutsMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.vaadin.VaadinMappingDiscoveryModule;

@Singleton
public class MappingDiscoveryModule implements CoreModule {
	private static final Logger log = LoggerFactory.getLogger("RequestMappings");
	private PropertySourceReader propertySourceReader;

	@Inject
	public MappingDiscoveryModule(RebelConfiguration configuration) {
		// Only the property reader is kept, because initializeDiscoverer needs nothing else from
		// the configuration.
		this.propertySourceReader = configuration.propertySourceReader;
	}

	@Override
	public void initialize(BoottimeServices services) {
		// The calls are independent: a discoverer that fails to load is logged and the rest still
		// run. For example, xrebel.request-mappings.jersey=false skips Jersey.
		initializeDiscoverer("springmvc", true, SpringMvcMappingDiscoveryModule.class, services);
		initializeDiscoverer("jersey", true, JerseyMappingDiscoveryModule.class, services);
		initializeDiscoverer("resteasy", true, RESTEasyMappingDiscoveryModule.class, services);
		initializeDiscoverer("struts", true, StrutsMappingDiscoveryModule.class, services);
		initializeDiscoverer("vaadin", true, VaadinMappingDiscoveryModule.class, services);
		initializeDiscoverer("cxf", true, CXFMappingDiscoveryModule.class, services);
		// Off by default, so this runs only when xrebel.request-mappings.servlet is set to true.
		initializeDiscoverer("servlet", false, ServletMappingDiscoveryModule.class, services);
	}

	private void initializeDiscoverer(String discovererName, boolean enabledByDefault, Class<? extends CoreModule> discovererClass, BoottimeServices services) {
		// The key is the prefix plus discovererName; enabledByDefault applies when the property is
		// absent.
		if (propertySourceReader.getBoolean("xrebel.request-mappings." + discovererName, enabledByDefault)) {
			try {
				// newInstance needs an accessible no-argument constructor. Any exception from
				// creating or initializing the discoverer is caught and logged with its name.
				CoreModule instance = discovererClass.newInstance();
				instance.initialize(services);
			} catch (Exception e) {
				log.error("Failed to load mapping discoverer for " + discovererName, e);
			}
		}
	}

}
