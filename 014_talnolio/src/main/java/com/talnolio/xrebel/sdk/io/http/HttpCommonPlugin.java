/*
 * A Guice module tied to the HTTP plugin type. Its configure step makes the collector and the
 * query builder available for injection.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;

/**
 * Binds the common HTTP collector and query builder.
 */
public class HttpCommonPlugin extends XRebelPluginModule {

	public HttpCommonPlugin() {
		super(XRebelPluginType.HTTP);
	}

	@Override
	protected void configure() {
		bind(HttpCollector.class);
		bind(HttpQueryBuilder.class);
	}

}
