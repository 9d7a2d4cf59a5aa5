package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

/**
 * Registers processors for request, response, handler, routing and router types.
 */
public class VertxPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration configuration, BoottimeServices services) {
    // HttpServerRequest gets two processors. The second adds the setContent interface that the
    // router's internal-API handler casts to.
    services.addCBP("io.vertx.core.http.HttpServerRequest", new XrHttpServerRequestCBP());
    services.addCBP("io.vertx.core.http.HttpServerRequest", new XrHttpServerRequestSetContentCBP());
    services.addCBP("io.vertx.core.http.HttpServerResponse", new XrHttpServerResponseCBP());
    services.addCBPForSubclasses("io.vertx.core.http.HttpServerRequest", new HttpServerRequestImplCBP());
    services.addCBPForSubclasses("io.vertx.core.http.HttpServerResponse", new HttpServerResponseImplCBP());
    services.addCBPForSubclasses("io.vertx.core.Handler", new VertxHandlerCBP());
    services.addCBPForSubclasses("io.vertx.ext.web.RoutingContext", new RoutingContextImplCBP());
    services.addCBP("io.vertx.core.net.impl.ConnectionBase", new ConnectionBaseCBP());
    // This processor also defines the internal-API handler class that the router constructors
    // register.
    services.addCBPForSubclasses("io.vertx.ext.web.Router", new RouterCBP());
  }
}
