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
    services.addSubtypeProcessor(new HttpServerRequestImplCBP(), "io.vertx.core.http.HttpServerRequest");
    services.addSubtypeProcessor(new HttpServerResponseImplCBP(), "io.vertx.core.http.HttpServerResponse");
    services.addSubtypeProcessor(new VertxHandlerCBP(),"io.vertx.core.Handler");
    services.addSubtypeProcessor(new RoutingContextImplCBP(), "io.vertx.ext.web.RoutingContext");
    services.addCBP("io.vertx.core.net.impl.ConnectionBase", new ConnectionBaseCBP());
    // This processor also defines the internal-API handler class that the router constructors
    // register.
    services.addSubtypeProcessor(new RouterCBP(), "io.vertx.ext.web.Router");
  }
}
