/*
 * Registers a plugin module under the HTTP_ASYNC_CLIENT type; its configure step declares that an
 * HttpCollector binding is needed and binds the HttpAsyncClientCoreModule class.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpAsyncClientCorePlugin extends XRebelPluginModule {

    public HttpAsyncClientCorePlugin() {
        super(XRebelPluginType.HTTP_ASYNC_CLIENT);
    }

    @Override
    protected void configure() {
        requireBinding(HttpCollector.class);
        bindToCoreModule(HttpAsyncClientCoreModule.class);
    }
}
