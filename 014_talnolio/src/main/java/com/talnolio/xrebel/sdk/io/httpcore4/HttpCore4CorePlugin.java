/*
 * Registers a plugin module under the HTTP_CORE type. Its configure step declares that an
 * HttpCollector binding is needed, binds HttpCore4CoreModule and declares a binding set for
 * HttpCore4Handler implementations.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpCore4CorePlugin extends XRebelPluginModule {

    public HttpCore4CorePlugin() {
        super(XRebelPluginType.HTTP_CORE);
    }

    @Override
    protected void configure() {
        requireBinding(HttpCollector.class);

        bindToCoreModule(HttpCore4CoreModule.class);
        bindingSetOf(HttpCore4Handler.class);
    }
}
