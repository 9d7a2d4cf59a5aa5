/*
 * Plugin descriptor for HttpClient 3 support that requires a collector binding and binds the
 * HttpClient 3 core module.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpClient3CorePlugin extends XRebelPlugin {
  public HttpClient3CorePlugin() {
    super(XRebelPluginType.HTTP_CLIENT3);
  }

  @Override
  protected void configure() {
    // Fails configuration unless some other plugin provides a HttpCollector binding.
    requireBinding(HttpCollector.class);

    bindCoreModule().a_3(HttpClient3CoreModule.class);
  }
}
