/*
 * Registers each bytecode processor of this package with the boot-time services. Each processor is
 * paired with the Netty, Reactor Netty or Reactor core class name it rewrites.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

public class ReactorNettyPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration config, BoottimeServices services) {
    // The pipeline must carry __xr__getInboundContent for the reflective lookup in the
    // instrumented getContent to find it.
    services.addCBP("io.netty.channel.DefaultChannelPipeline", new DefaultChannelPipelineCBP());
    services.addCBP("reactor.netty.http.server.HttpServerOperations", new HttpServerOperationsCBP());
    services.addCBP("reactor.netty.http.server.HttpServerRequest", new HttpServerRequestCBP());
    services.addCBP("reactor.netty.http.server.HttpServerResponse", new HttpServerResponseCBP());
    // HttpServerHandleCBP is registered under both the top-level and the nested HttpServerHandle
    // names, so either class name is covered.
    services.addCBP(new String[]{"reactor.netty.http.server.HttpServerHandle", "reactor.netty.http.server.HttpServer$HttpServerHandle"}, new HttpServerHandleCBP());
    services.addCBP("reactor.netty.http.server.HttpTrafficHandler", new HttpTrafficHandlerCBP());
    services.addCBP("reactor.core.Exceptions", new ExceptionsCBP());
  }
}
