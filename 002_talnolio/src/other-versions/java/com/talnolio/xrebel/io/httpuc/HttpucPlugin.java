/*
 * Declares the HTTP_URL_CONNECTION plugin, which needs an HttpCollector bound elsewhere, binds
 * HttpucCollector and makes HttpucModule its core module.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucPlugin extends XRebelPlugin {

	public HttpucPlugin() {
		super(XRebelPluginType.HTTP_URL_CONNECTION);
	}

	@Override
	protected void configure() {
		requireBinding(HttpCollector.class);
		bind(HttpucCollector.class);
		
		bindCoreModule().to(HttpucModule.class);
	}

}
