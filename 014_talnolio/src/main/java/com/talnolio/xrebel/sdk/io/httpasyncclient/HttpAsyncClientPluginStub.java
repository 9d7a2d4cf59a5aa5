/*
 * Ties HttpAsyncClientCoreModule to the plugin jar path and the implementation class name passed
 * to the base stub. The stub activates only where the class source holds the required resource.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.JavassistNames;

public class HttpAsyncClientPluginStub extends BaseModuleStub<HttpAsyncClientCoreModule> {

    public HttpAsyncClientPluginStub(HttpAsyncClientCoreModule coreModule) {
        super(coreModule, "com/talnolio/xrebel/modules/xr-io-http-dependent-httpasyncclient.jar", "com.talnolio.xrebel.io.httpasyncclient.HttpAsyncClientPluginImpl");
    }

    @Override
    public boolean shouldActivateIn(ClassLoader classLoader, ClassResourceSource source) {
        // The resource name comes from JavassistNames.dotJoin over the two parts; the classLoader
        // argument is not consulted.
        return source.hasResource(JavassistNames.dotJoin("org.apache","http.impl.nio.client.DefaultClientExchangeHandlerImpl"));
    }
}
