/*
 * Ties HttpClient3CoreModule to its plugin jar path and the plugin class name passed to the base
 * stub. The stub activates only where the class source holds the required resource.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.JavassistNames;

public class HttpClient3PluginStub extends BaseModuleStub<HttpClient3CoreModule> {

    public HttpClient3PluginStub(HttpClient3CoreModule coreModule)
    {
        super(coreModule, "com/talnolio/xrebel/modules/xr-io-http-dependent-httpclient3.jar", "com.talnolio.xrebel.io.httpclient3.HttpClient3Plugin");
    }

    @Override
    public boolean shouldActivateIn(ClassLoader classLoader, ClassResourceSource source)
    {
        // Builds the resource name with JavassistNames.dotJoin; the classLoader argument is
        // ignored.
        return source.hasResource(JavassistNames.dotJoin("org.apache","commons.httpclient.HttpMethodDirector"));
    }
}
