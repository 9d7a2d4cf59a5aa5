/*
 * Registers the Micronaut bytecode processors at boot time. The Netty request and response classes
 * each get an interface-adding processor and an implementation processor, and the route-match and
 * inbound routing handler classes get one processor each.
 */
package com.talnolio.xrebel.reqint.micronaut;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

public class MicronautPatcher implements ServletContainerPatcher {

    @Override
    public void patch(RebelConfiguration configuration, BoottimeServices services) {
        // For each of the two Netty classes, the interface processor is registered before the
        // matching implementation processor.
        services.addCBP("io.micronaut.http.server.netty.NettyHttpRequest",
                new XrHttpServerRequestCBP());
        services.addCBP("io.micronaut.http.netty.NettyMutableHttpResponse",
                new XrHttpServerResponseCBP());
        services.addCBP("io.micronaut.http.server.netty.NettyHttpRequest",
                new HttpServerRequestImplCBP());
        services.addCBP("io.micronaut.http.netty.NettyMutableHttpResponse",
                new HttpServerResponseImplCBP());
        services.addCBP("io.micronaut.web.router.AbstractRouteMatch",
                new RouteMatchCBP());
        services.addCBP("io.micronaut.http.server.netty.RoutingInBoundHandler",
                new RoutingInboundHandlerCBP());
    }
}
