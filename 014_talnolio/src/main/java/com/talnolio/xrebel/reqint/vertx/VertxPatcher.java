/*
 * Registers the Vert.x bytecode processors with the boot-time services, keyed by the class or
 * interface they target. Some are bound to an exact type name, while others apply to every
 * implementation of an interface. Together they mark the request and response types, hook Handler,
 * RoutingContext, ConnectionBase and Router classes, and add the setContent capability that
 * RouterCBP's generated handler casts to.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.micronaut.XrHttpServerRequestCBP;
import com.talnolio.xrebel.reqint.micronaut.XrHttpServerResponseCBP;

public class VertxPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration configuration, BoottimeServices services) {
    // Two processors are registered under the same HttpServerRequest name. The second adds the
    // interface needed by the internal API handler's setContent call.
    services.addCBP("io.vertx.core.http.HttpServerRequest", new XrHttpServerRequestCBP());
    services.addCBP("io.vertx.core.http.HttpServerRequest", new XrHttpServerRequestSetContentCBP());
    services.addCBP("io.vertx.core.http.HttpServerResponse", new XrHttpServerResponseCBP());
    // These types are interfaces: their processors apply to the classes implementing them.
    services.addCBPForInterfaceImplementations(new HttpServerRequestImplCBP(), "io.vertx.core.http.HttpServerRequest");
    services.addCBPForInterfaceImplementations(new HttpServerResponseImplCBP(), "io.vertx.core.http.HttpServerResponse");
    services.addCBPForInterfaceImplementations(new VertxHandlerCBP(), "io.vertx.core.Handler");
    services.addCBPForInterfaceImplementations(new RoutingContextImplCBP(), "io.vertx.ext.web.RoutingContext");
    services.addCBP("io.vertx.core.net.impl.ConnectionBase", new ConnectionBaseCBP());
    // Router implementations get the early body and internal API routes from RouterCBP.
    services.addCBPForInterfaceImplementations(new RouterCBP(), "io.vertx.ext.web.Router");
  }
}
