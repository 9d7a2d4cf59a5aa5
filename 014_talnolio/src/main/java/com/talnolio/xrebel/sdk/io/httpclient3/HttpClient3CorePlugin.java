/*
 * Registers a plugin module under the HTTP_CLIENT3 type; its configure step declares that an
 * HttpCollector binding is needed and binds HttpClient3CoreModule.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpClient3CorePlugin extends XRebelPluginModule {

    public HttpClient3CorePlugin() {
        super(XRebelPluginType.HTTP_CLIENT3);
    }

    @Override
    protected void configure() {
        requireBinding(HttpCollector.class);
        bindToCoreModule(HttpClient3CoreModule.class);
    }
}
