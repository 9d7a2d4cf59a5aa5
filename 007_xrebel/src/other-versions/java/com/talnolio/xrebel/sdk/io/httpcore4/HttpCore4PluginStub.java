/*
 * Stub linking the HttpCore 4 core module to its dependent jar and plugin class, active only where
 * HttpCore 4 classes are local.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.sdk.modules.ClassResourceSource;

public class HttpCore4PluginStub extends BaseModuleStub<HttpCore4CoreModule> {

  public HttpCore4PluginStub(HttpCore4CoreModule coreModule) {
    super(coreModule,
            "com/talnolio/xrebel/modules/xr-io-http-dependent-httpcore4.jar",
            "com.talnolio.xrebel.io.httpcore4.HttpCore4Plugin");
  }

  @Override
  public boolean shouldActivateIn(final ClassLoader cl, ClassResourceSource source) {
    // Checks only the class loader's own resources for HttpRequestExecutor, the same class the
    // executor instrumentor targets.
    return source.hasLocalClassResource(JavassistNames.dotJoin("org.apache", "http.protocol.HttpRequestExecutor"));
  }
}
