package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

@Singleton
public class IndexPageRenderer {

	private final RebelConfiguration configuration;

	private final ResourceLocator resourceLocator;

	@Inject
	public IndexPageRenderer(RebelConfiguration configuration, ResourceLocator resourceLocator) {
		this.configuration = configuration;
		this.resourceLocator = resourceLocator;
	}

	/**
	 * Renders the index template file by replacing various placeholders with actual values
	 *
	 * @param template HTML document template
	 * @param requestId unique ID of the request
	 * @return Rendered template
	 */
	public String renderTemplate(String template, String requestId) {

		// Replacement runs in this order, so a placeholder text appearing inside inject.js would
		// only be replaced for ${xrRequestPrefix}. inject.js is reloaded on every call.
		return template.replace("${requestId}", requestId)
			.replace("${xrLogConsole}", String.valueOf(configuration.logConsole))
			.replace("${xrReactDevtools}", String.valueOf(configuration.reactDevtools))
			.replace("${xrCommonJsForInject}", resourceLocator.loadResourceText("inject.js"))
			.replace("${xrRequestPrefix}", "a65f4bf22bdd793dca6963ffe7fa0c62");
	}
}
