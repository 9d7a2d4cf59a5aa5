/*
 * Ties HttpCore4CoreModule to its plugin jar path and the plugin class name passed to the base
 * stub. The stub activates only where the class source holds the required resource.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.JavassistNames;

public class HttpCore4PluginStub extends BaseModuleStub<HttpCore4CoreModule> {

    public HttpCore4PluginStub(HttpCore4CoreModule coreModule) {
        super(coreModule, "com/talnolio/xrebel/modules/xr-io-http-dependent-httpcore4.jar", "com.talnolio.xrebel.io.httpcore4.HttpCore4Plugin");
    }

    @Override
    public boolean shouldActivateIn(ClassLoader classLoader, ClassResourceSource source) {
        // Joins the two name parts with JavassistNames.dotJoin; only the source is checked, never
        // the classLoader.
        return source.hasResource(JavassistNames.dotJoin("org.apache", "http.protocol.HttpRequestExecutor"));
    }
}
