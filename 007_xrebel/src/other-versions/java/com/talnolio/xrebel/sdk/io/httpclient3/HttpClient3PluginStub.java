/*
 * Stub that ties the HttpClient 3 core module to its dependent jar and plugin class, loaded only
 * into class loaders that hold HttpClient 3 classes.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.sdk.modules.ClassResourceSource;

public class HttpClient3PluginStub extends BaseModuleStub<HttpClient3CoreModule> {

  public HttpClient3PluginStub(HttpClient3CoreModule coreModule) {
    super(coreModule,
            "com/talnolio/xrebel/modules/xr-io-http-dependent-httpclient3.jar",
            "com.talnolio.xrebel.io.httpclient3.HttpClient3Plugin");
  }

  @Override
  public boolean shouldActivateIn(final ClassLoader cl, ClassResourceSource source) {
    return source.hasLocalClassResource(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpMethodDirector"));
  }
}
