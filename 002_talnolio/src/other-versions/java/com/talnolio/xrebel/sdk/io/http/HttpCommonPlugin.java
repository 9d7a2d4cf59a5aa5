/*
 * Plugin of the HTTP type that binds the collector and query builder for injection.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class HttpCommonPlugin extends XRebelPlugin {
  public HttpCommonPlugin() {
    super(XRebelPluginType.HTTP);
  }

  @Override
  protected void configure() {
    this.bind(HttpCollector.class);
    this.bind(HttpQueryBuilder.class);
  }
}
